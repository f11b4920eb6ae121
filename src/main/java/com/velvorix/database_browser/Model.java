/*
 * Backs the database browser: turns a table name plus semicolon-separated key=value pairs into a
 * select statement, runs it on a background thread through MapObjectQuery, stores each result's
 * attributes as a Record and its geometry as lat/lon/z arrays, fits the map view to the result and
 * passes the records to the Controller. The select* and calculate* entry points start from a
 * screen click, convert it to WGS degrees through the current MDContext, find nearby map objects
 * or database rows, and either switch straight to a table and key or open a popup whose handlers
 * do. switchToTable fills the fields run() reads, then starts the thread.
 */
package com.velvorix.database_browser;

import com.velvorix.rdf_psf_lite.DatabaseTable;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.MapObjectQuery;
import com.velvorix.rdf_psf_lite.MapObjectQueryInterface;
import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderBuilding;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderDTM;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderEnhancedElevationContour;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderPolygon;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderRoadLine;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderTransitLine;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayBuildingPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectAddressPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCityPoi;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoi;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectTransitLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.util.CoordinateUtils;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/** Glue between Controller and the map database: queries records and map objects for the database browser */
class Model implements Runnable
  {
  /**
   * Font for the row buttons of the admin hierarchy dialog.
   */
  private static final Font DEFAULT_FONT = new Font("Arial Unicode MS", Font.PLAIN, 10);
  /**
   * Marker text for a missing value: a record cell that is null is shown with it, and a key value
   * equal to it in switchToTable becomes "is null" in the generated SQL, so a null value shown in
   * the browser can be used as a key again.
   */
  private static final String NULL_VALUE = "(NULL)";

  /**
   * Answers to the huge polygon question in run(): ASK shows a dialog for each polygon with more
   * than 10000 points, BBOX and FULL answer every later one without asking.
   */
  private static final int HUGE_POLY_DISPLAY_ASK  = 0;
  private static final int HUGE_POLY_DISPLAY_BBOX = 1;
  private static final int HUGE_POLY_DISPLAY_FULL = 2;

  /**
   * Search tolerance in degrees passed to the nearest-link and nearest-POI lookups; objects whose
   * distance differs by less than this are returned together.
   */
  private static final double SIMILAR_DISTANCE_TOLERANCE_DEGREE = 0.0002;
  /**
   * Larger radius used for City POIs, which are searched by their own layer only.
   */
  private static final double CITY_POI_SEARCH_RADIUS_DEGREE = 0.05;     // ca. 5km

  private Controller controller;
  /**
   * Records of the last query in result order; cleared and refilled by run() on the query thread.
   */
  private List<Record> records;
  /**
   * Each entry is one polygon part or one bounding box ring; additions and the clear in run()
   * happen inside blocks synchronized on this Model.
   */
  List<double[]> resultObjectsLatLonZ; // geometry of the result objects: [lat, lon, z, lat, lon, z, ...] per object
  /**
   * Table of the last switchToTable call; read by run() and getTableName().
   */
  private DatabaseTable table;

  /**
   * Visited tables and keys; maintained outside the code shown here, historyPos starts at -1 for
   * an empty history.
   */
  List<HistoryEntry> history;
  int historyPos;                     // current point in history: index in "history" List

  // parameters that can be changed in the GUI
  int maxDisplayedRecords = 25;       // How many major (=adjacent deviating in PK) records to keep in DatabaseBrowserTable
  boolean drawResult = true;          // Whether to draw the returned resultObjectsLatLonZ in the map panel
  int strokeWidth = 2;                // Line width in component units at 100% magnification
  /**
   * Built once from the initial strokeWidth; a later change to strokeWidth alone does not update
   * it.
   */
  Stroke stroke = new BasicStroke(strokeWidth);
  Color color = new Color(204, 0, 255);

  private volatile String keyVals;    // Volatile so that the query thread sees the latest key values
  /**
   * Passed through unchanged to controller.renderResultRecords at the end of run().
   */
  private boolean switchToBrowserPlugin;

  /**
   * Starts as ASK and is changed only by the "Always BBox" or "Always Full" answers, so that
   * choice lasts for the life of this Model.
   */
  private int hugePolygonDisplayMode = HUGE_POLY_DISPLAY_ASK;

  /**
   * Map database used for every query and lookup; taken from the controller's main component once
   * in the constructor.
   */
  private Map map;

  /**
   * Set after the first failed point address query so the warning in getAdminHierarchy is logged
   * only once.
   */
  private boolean noPointAddressWarned;

  /** Constructor */
  Model(Controller controller) throws Exception
    {
    this.controller = controller;
    records = new ArrayList<Record>();
    history = new ArrayList<HistoryEntry>();
    // -1 means no history entry is selected yet.
    historyPos = -1;
    resultObjectsLatLonZ = new ArrayList<double[]>();
    map = controller.mainComponent.map;
    }

  /** Called from main Thread.
   *  Query record data and tell controller to render them.
   *  Runs in a separate Thread.
   */
  void switchToTable(DatabaseTable table, String keyValues, boolean switchToBrowserPlugin) throws Exception
    {
    // These three fields are the only input of run(); they are written before the thread starts,
    // and a second call before the first thread reads them would overwrite them.
    this.table = table;
    this.keyVals = keyValues;
    this.switchToBrowserPlugin = switchToBrowserPlugin;

    // Each call starts a new thread with this Model as its Runnable, so all query work and dialog
    // handling in run() happens off the calling thread.
    Thread t = new Thread(this);
    t.setName("Browser switch to table " + table.tableName);
    t.start(); // calls run() in extra Thread
    }

  /** run() is called when the Thread starts. */
  public void run()
    {
    // Any exception from building the SQL, running the query or zooming ends in the catch below,
    // which reports it and re-enables the record table panel.
    try {
      // Read records from DB...
      // Build statement
      StringBuffer s = new StringBuffer("select * from " + table.tableName + " where ");
      // Keys come as "att=val;att=val"; for example "LINK_ID=12;CARTO_ID=7" on a table with
      // numeric columns gives "select * from RDF_CARTO_LINK where LINK_ID=12 and CARTO_ID=7".
      String[] keyValuePairs = keyVals.split(";");
      boolean first = true;
      for (String keyValue : keyValuePairs) {
        // Only the first '=' splits key from value, so a value may itself contain '='; a pair
        // without '=' aborts the whole query.
        int eq = keyValue.indexOf('=');
        if (eq == -1) {
          throw new Exception("Invalid syntax: att=val expected, but no equal sign found");
          }
        String key = keyValue.substring(0, eq).trim();
        String val = keyValue.substring(eq + 1).trim();
        if (!first) s.append(" and ");
        // A value written as the NULL_VALUE marker selects rows where the column is null, e.g.
        // "NAME=(NULL)" gives "NAME is null"; this test comes before the parenthesis test because
        // the marker itself is wrapped in parentheses.
        if (val.equals(NULL_VALUE)) {
          s.append(key).append(" is null");
          }
        else if (val.startsWith("(") && val.endsWith(")")) { // IN (x, y, ...)
          // The parenthesized value is copied as is, so "POI_ID=(3,5,9)" becomes "POI_ID in
          // (3,5,9)"; this form is what selectPoi and selectCityPoi send for several ids.
          s.append(key + " in " + val);
          }
        else { // column = 'value'
          s.append(key).append('=');
          // The column's SQL type decides quoting: CHAR, VARCHAR and NCHAR values are wrapped in
          // single quotes, any other type is inserted bare.
          int sqlType = table.getColumnType(key);
          boolean quoted = sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.NCHAR;
          if (quoted) s.append('\'');
          s.append(val);
          if (quoted) s.append('\'');
          }
        first = false;
        }
      // The finished statement text is handed to MapObjectQuery together with all map layers,
      // unstyled, with geometry, and with record set handling writing temporary files under
      // ./temp_db_browser.
      String queryText = s.toString();

      // Create query object and let it run in an own Thread
      MapObjectQueryInterface query = new MapObjectQuery(map, queryText, // query text
          map.layers.getLayers(),
          false, // styled
          true, // needGeometry
          true, // handleRecordSets
          "./temp_db_browser" // recordSetAuxPath, where to write temp files for large Record sets
        );

      // Read all records and init all bounding box fields
      records.clear();
      // These bounds grow over every part of every result object and later decide how the map view
      // is fitted.
      double minX, maxX, minY, maxY; // left, right, bottom, top bounds of entire result (bounding box)
      int r;                         // result record index
      // Held so that a reader synchronized on this Model does not see the list half cleared; the
      // bounds start at the int extremes so the first coordinate replaces them.
      synchronized (this) { // avoid to draw a still incomplete result_objects
        resultObjectsLatLonZ.clear();
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        r = 0;
        }
      // Reading stops either when readNext returns null or after query.cancel() at the record
      // limit below.
      while (!query.isCancelled()) {
        CompilableMapObject[] cmo = query.readNext();
        CompilableMapObject savedObj = null;
        if (cmo == null) break; // no more objects
        // One readNext call can return several parts of the same object; the loop ends at the
        // first null slot.
        for (int i = 0 ; i < cmo.length && cmo[i] != null ; i++) {      // multiple polygon parts of same object -> multiple CompilableMapObjects
          // if huge polygon: ask user whether full poly or bbox
          boolean fullPoly = true;
          // Only polygons with more than 10000 points are checked, and only when the mode is ASK
          // or BBOX; in FULL mode fullPoly stays true without a question.
          if (cmo[i].x.size() > 10000 && (hugePolygonDisplayMode == HUGE_POLY_DISPLAY_ASK || hugePolygonDisplayMode == HUGE_POLY_DISPLAY_BBOX)) {
            // n uses the dialog's option indices: 0 BBox, 1 Full, 2 Always BBox, 3 Always Full; in
            // BBOX mode it starts at 2 so the same decision is taken without showing the dialog.
            int n = hugePolygonDisplayMode == HUGE_POLY_DISPLAY_BBOX ? 2 : 3; // BBOX mode: same as 'Always BBox'
            if (hugePolygonDisplayMode == HUGE_POLY_DISPLAY_ASK) {
              Object[] options = { "BBox", "Full", "Always BBox", "Always Full" };
              // The dialog is shown from the query thread and blocks it until the user answers.
              n = JOptionPane.showOptionDialog(controller.mainComponent, "Polygon has more than 10000 points ("+cmo[i].x.size()+").\nOnly display bounding box?",
                  "Display huge polygon?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                  null, options, options[0]);
              // A closed dialog returns -1, which is mapped to 0, so the polygon is drawn as a box
              // and the mode stays ASK.
              if (n < 0) n = 0; // dialog closed: treat as BBox
              if (n == 2)       { hugePolygonDisplayMode = HUGE_POLY_DISPLAY_BBOX; } // 'AlwaysBBox'
              if (n == 3)       { hugePolygonDisplayMode = HUGE_POLY_DISPLAY_FULL; } // 'AlwaysFull'
              }
            // Only "Full" and "Always Full" draw every point; e.g. n = 2 sets the mode to BBOX and
            // leaves fullPoly false.
            fullPoly = n == 1 || n == 3;
            }
          // build coords array: [ double y,x,z, y,x,z, .. y,x,z ]
          double[] coords;
          // Coordinates are stored in order lat, lon, z per point, with z always 0, and also widen
          // the overall bounds.
          if (fullPoly) {
            coords = new double[3 * cmo[i].x.size()];
            for (int k = 0 ; k < cmo[i].x.size() ; k++) {
              // Stored coordinates are integers that are divided by 100000 to get degrees, e.g.
              // 1234567 becomes 12.34567.
              double x = cmo[i].x.get(k) / 100000.;
              double y = cmo[i].y.get(k) / 100000.;
              coords[3 * k + 0] = y;
              coords[3 * k + 1] = x;
              coords[3 * k + 2] = 0;
              if (x < minX) minX = x;
              if (x > maxX) maxX = x;
              if (y < minY) minY = y;
              if (y > maxY) maxY = y;
              }
            }
          else { // drawing: bbox only
            // For a reduced polygon the overall bounds grow by the part's own box, so the fitted
            // view is the same as with the full polygon.
            double[] bbox = getBoundingBox(cmo[i]);
            if (bbox[0] < minX) minX = bbox[0];
            if (bbox[1] > maxX) maxX = bbox[1];
            if (bbox[2] < minY) minY = bbox[2];
            if (bbox[3] > maxY) maxY = bbox[3];
            // Five points make a closed ring in lat, lon, z order: bottom-left, bottom-right,
            // top-right, top-left and bottom-left again.
            coords = new double[] { bbox[2], bbox[0], 0, bbox[2], bbox[1], 0, bbox[3], bbox[1], 0, bbox[3], bbox[0], 0, bbox[2], bbox[0], 0 };
            }
          // add polygon or bbox data to geometry list
          synchronized(this) {
            // Geometry of every part is added, even for a part that reuses the previous Record.
            resultObjectsLatLonZ.add(coords);
            }
          // if i >0 and polygon part has same attributes as previous part -> reuse the saved Record object
          if (i > 0 && savedObj != null && Arrays.equals(cmo[i].attributes, savedObj.attributes)) {
            ; // reuse the saved Record (for multiple parts of a single object)
            }
          else { // new record
            // r counts result batches from readNext, not parts, so a multi-part object counts
            // once; when the limit is reached the user is told and the query is cancelled.
            if (r >= maxDisplayedRecords) { // reached MaxDisplayedRecords limit
              controller.showMessageBox("Database browser shows only the first "+maxDisplayedRecords+" result records\n"+
                  "You can change this limit in the \"Max. Records shown\" field", null);
              // break only leaves the parts loop; the cancelled query then ends the outer while
              // loop on its next check.
              query.cancel();
              break;
              }
            // add table attributes to a new Record, add it to record list
            Record rec = new Record();
            // Column names and attribute values are matched by index, so attributes[j] belongs to
            // getColumnNames()[j].
            for (int j = 0; j < query.getColumnNames().length; j++) {
              String attName = query.getColumnNames()[j];
              String attValue = cmo[i].attributes[j];
              // A null geometry column (type STRUCT) is shown as "(SDO)" instead of the NULL_VALUE
              // marker so it is not taken as a null key later.
              if (attValue == null) attValue = (query.getColumnTypes()[j] == Types.STRUCT) ? "(SDO)" : NULL_VALUE;
              rec.attributes.add(new NameValue(attName, attValue, // attDescr
                  map.getTableColumnAttributeDescriptions(table.tableName, attName, attValue) ));
              }
            // records keeps the result order, one Record per object or per part whose attributes
            // differ from the part before.
            records.add(rec);
            // Remembered so the next part of the same batch can be compared against these
            // attributes.
            savedObj = cmo[i];
            }
          }
        r++;
        }

      /* Now we have all bounding boxes, so develop zoom scale to see whole result */
      if (!resultObjectsLatLonZ.isEmpty() &&
          (minX != Integer.MAX_VALUE || maxX != Integer.MIN_VALUE || minY != Integer.MAX_VALUE || maxY != Integer.MIN_VALUE)) { // only if a result with coordinates was found
        // If bbox bigger than current map size: set map rectangle such that the entire bbox is displayed
        // Else: zoom to bbox if the map is much bigger, or just center the map display on the bbox center
        double bboxWidth = maxX - minX, bboxHeight = maxY - minY;
        // Centre of the overall bounds, used only when the view is neither widened nor zoomed in.
        double centerX = (minX + maxX) / 2, centerY = (minY + maxY) / 2; // WGS
        WgsRectangle currRect = controller.mainComponent.getMapComponent().getCurrentMapRectangle();
        double currWidth = currRect.right - currRect.left;
        double currHeight = currRect.top - currRect.bottom;
        // Three cases are taken in order: result larger than the view, view much larger than the
        // result, otherwise only recentre.
        if (currWidth < bboxWidth || currHeight < bboxHeight) { // bbox bigger than current map size -> show entire bbox
          // The new rectangle extends half the result size on each side, so it is twice as wide
          // and high as the result; e.g. a result 1.0 degree wide in a 0.5 degree view gets a 2.0
          // degree wide view.
          controller.mainComponent.getMapComponent().setMapRectangle(minX - bboxWidth / 2, maxX + bboxWidth / 2,
                                                                     minY - bboxHeight / 2, maxY + bboxHeight / 2);
          controller.redraw();
          }
        // zoom to bbox if map more than 40 times bigger than bbox
        else if (currWidth > 40*Math.max(bboxWidth, 0.002) && currHeight > 40*Math.max(bboxHeight, 0.002)) {
          // avoid to zoom on small objects too much: use ca. 200m
          double dx = 0.002, dy = 0.002;
          if (bboxWidth  < dx) bboxWidth  = dx;
          if (bboxHeight < dy) bboxHeight = dy;
          controller.mainComponent.getMapComponent().setMapRectangle(minX - bboxWidth / 2, maxX + bboxWidth / 2,
                                                                     minY - bboxHeight / 2, maxY + bboxHeight / 2);
          controller.redraw();
          }
        else {
          // The view only moves; its scale stays as it was because the result already fits and is
          // not tiny.
          controller.mainComponent.getMapComponent().centerMap(centerX, centerY, false, true);
          }
        }
      // report records to controller so that it does its browser plugin/interface work
      controller.renderResultRecords(table, keyVals, records, switchToBrowserPlugin);
      }
    catch (Exception e) {
      // After logging, the error is shown in a modal dialog and the record table is made usable
      // again so the user can enter new keys.
      controller.logger.error(e.getLocalizedMessage(), e);
      JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      controller.recordTablePanel.setEnabled(true);
      controller.recordTablePanel.setEditable(true);
      }
    }

  /**
   * Null until the first switchToTable call.
   */
  String getTableName()
    {
    return table == null ? null : table.tableName;
    }

  /** Return bbox as array {minX, maxX, minY, maxY} */
  double[] getBoundingBox(CompilableMapObject cmo)
    {
    // Same bound initialisation and scale as in run(); an empty object leaves the int extremes in
    // place.
    double[] bbox = new double[4];
    bbox[0] = Integer.MAX_VALUE;
    bbox[1] = Integer.MIN_VALUE;
    bbox[2] = Integer.MAX_VALUE;
    bbox[3] = Integer.MIN_VALUE;
    // Order of the result array is minX, maxX, minY, maxY in degrees, which run() relies on when
    // building the box ring.
    for (int p = 0; p < cmo.x.size(); p++) {
      double y = cmo.y.get(p) / 100000.;
      double x = cmo.x.get(p) / 100000.;
      if (x < bbox[0]) bbox[0] = x;
      if (x > bbox[1]) bbox[1] = x;
      if (y < bbox[2]) bbox[2] = y;
      if (y > bbox[3]) bbox[3] = y;
      }
    return bbox;
    }

  // model / auxiliary
  void setMaxDisplayedRecords(int maxDisplayedRecords)
    {
    // Read by run() when the next query starts; the current query keeps the limit it already
    // checks each time.
    this.maxDisplayedRecords = maxDisplayedRecords;
    }

  // Methods called from Controller to get proper records from DB and display in parent model.DatabaseTable

  void selectLink(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Road links, carto polygons and carto lines are searched, transit lines are not.
    List<MapDisplayObject> objs = findNearestLinks(screenX, screenY, SIMILAR_DISTANCE_TOLERANCE_DEGREE, true, true, true, false);
    // findNearestLinks returns null, not an empty list, when nothing is found.
    if (objs == null) { // 0 result
      controller.showMessageBox("No link found", null);
      controller.redraw();
      }
    else if (objs.size() == 1) { // 1 result
      selectLinkOneResult(objs.get(0));
      }
    else { // 2..n results
      selectLinkOpenChoicePopup(parentWindow, screenX, screenY, objs);
      }
    }

  /** Find nearest visible link objects close to given screen coordinates.
   *  @return If no link is found, return null.
   *  Else return a List of link objects (list can have one object).
   */
  private List<MapDisplayObject> findNearestLinks(int screenX, int screenY,
      double similarDistanceToleranceDegree,
      boolean includeNavLink, boolean includeCartoPolygons, boolean includeCartoLines, boolean includeTransitLines) throws Exception
    {
    // Each lookup converts the click through the MDContext current at the time of the call, so the
    // result matches what is drawn.
    MDContext mdContext = controller.mainComponent.getMapComponent().getCurrentMDContext();
    double[] lonLat = new double[2];
    // screenToMap writes longitude into index 0 and latitude into index 1.
    mdContext.screenToMap(screenX, screenY, lonLat);
    return map.findNearestVisibleLinks(lonLat[0], lonLat[1],
                    // nodes and links must be visible, i.e. rendered in current view rectangle:
                    mdContext.getCurrentMapViewRect().left, mdContext.getCurrentMapViewRect().right,
                    mdContext.getCurrentMapViewRect().bottom, mdContext.getCurrentMapViewRect().top,
                    similarDistanceToleranceDegree, includeNavLink, includeCartoPolygons, includeCartoLines, includeTransitLines);
    }

  private void selectLinkOpenChoicePopup(Component parentWindow, int x, int y, List<MapDisplayObject> objs)
    {
    // One menu entry per candidate, labelled with its feature type description and name; choosing
    // one runs the same path as a single hit.
    JPopupMenu linksPopup = new JPopupMenu();
    for (final MapDisplayObject obj : objs) {
      String name = obj.featureType.descr + (obj.name == null ? "" : (" " + obj.name));
      // Polygon candidates are tagged in the label so they can be told apart from lines with the
      // same name.
      if (obj.layer instanceof LayerTileLoaderBuilding) name += " [Building polygon]";
      else if (obj.layer instanceof LayerTileLoaderPolygon) name += " [Carto Polygon]";
      JMenuItem menuItem = new JMenuItem(name);
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            selectLinkOneResult(obj);
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting link", ex);
            }
          }});
      linksPopup.add(menuItem);
      }
    // The popup returns at once; the selection happens later in the menu item's handler on the
    // event thread.
    linksPopup.show(parentWindow, x, y);
    }

  /**
   * Dispatch is by the object's layer class, checked in this order; the first match wins and any
   * other layer is treated as a carto link.
   */
  private void selectLinkOneResult(MapDisplayObject obj) throws Exception
    {
    if (obj.layer instanceof LayerTileLoaderPolygon) {
      selectRdfAreaById((MapDisplayObjectCartoPolygon) obj);
      }
    else if (obj.layer instanceof LayerTileLoaderBuilding) {
      selectRdfBuildingFootprintById((MapDisplayBuildingPolygon) obj);
      }
    else if (obj.layer instanceof LayerTileLoaderTransitLine) {
      selectTransitLinkById((MapDisplayObjectTransitLink) obj);
      }
    else if (obj.layer instanceof LayerTileLoaderRoadLine) {
      // The found object is passed along with the table switch, and the map is redrawn after each
      // switch.
      controller.switchToTable("RDF_NAV_LINK", "LINK_ID="+((MapDisplayObjectRoadLink) obj).linkId, true, obj);
      controller.redraw();
      }
    else {
      // A carto link row is keyed by both LINK_ID and CARTO_ID, giving e.g.
      // "LINK_ID=12;CARTO_ID=7".
      controller.switchToTable("RDF_CARTO_LINK", "LINK_ID="+
          ((MapDisplayObjectCartoLink)obj).linkId+";CARTO_ID="+
          ((MapDisplayObjectCartoLink)obj).cartoId, true, obj);
      controller.redraw();
      }
    }

  // Node

  /** Find nearby nodes and let user select one if # nodes >= 2 */
  void selectNode(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Returns every node tied at the smallest distance; an empty list means no node within the
    // search window.
    List<Integer> nodeIds = findNearestNodes(screenX, screenY);
    if (nodeIds.isEmpty()) { // 0 result
      controller.showMessageBox("No nearby node found", null);
      }
    else if (nodeIds.size() == 1) { // 1 result
      // The popup branch redraws only from its handlers; the redraw at the end of the method runs
      // in all three cases.
      controller.switchToTable("RDF_NODE", "NODE_ID="+nodeIds.get(0), true);
      }
    else { // 2..n results
      JPopupMenu popup = new JPopupMenu();
      // Node ids are captured per menu item, so each handler switches to its own node.
      for (final int n: nodeIds) {
        JMenuItem menuItem = new JMenuItem(Integer.toString(n));
        menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            controller.switchToTable("RDF_NODE", "NODE_ID="+n, true);
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting Point Address", ex);
            }
          }});
        popup.add(menuItem);
        }
      popup.show(parentWindow, screenX, screenY);
      }
    controller.redraw();
    }

  /**
   * Works in the database's integer coordinate units and queries RDF_NODE directly instead of the
   * loaded map tiles.
   */
  private List<Integer> findNearestNodes(int screenX, int screenY) throws Exception
    {
    MDContext mdContext = controller.mainComponent.getMapComponent().getCurrentMDContext();
    double[] lonLat = new double[2];
    mdContext.screenToMap(screenX, screenY, lonLat);
    // Click position converted back to integer units, e.g. lon 8.123456 becomes 812346.
    int x = (int) Math.round(lonLat[0] * 100000);
    int y = (int) Math.round(lonLat[1] * 100000);
    List<Integer> bestNodeIds = new ArrayList<Integer>();
    // Tracks the smallest squared distance seen so far; ties are kept together in bestNodeIds.
    int minDist = Integer.MAX_VALUE;
    // Here we might use SDO_GEOM.SDO_DISTANCE for simplicity
    try (PreparedStatement p = map.prepareForAnyDB(
                "select node_id, (lon - "+x+") * (lon - "+x+") + (lat - "+y+") * (lat - "+y+") as dist2 "+
                "from rdf_node "+
                "where lon >= "+x+" - 20 and lon <= "+x+" + 20 and lat >= "+y+" - 20 and lat <= "+y+" + 20"
        ); ResultSet rs = p.executeQuery()
       ) {
      // Rows come from a square window of ±20 units around the click, which is ±0.0002 degree.
      while (rs.next()) {
        int distance = rs.getInt(2);
        // A strictly closer node discards all earlier candidates; e.g. distances 5, 3, 3 leave
        // only the two nodes at 3.
        if (distance < minDist) {
          bestNodeIds.clear(); // new closest
          minDist = distance;
          }
        // Runs after the update above, so the new closest node is always added as well.
        if (distance <= minDist) {
          bestNodeIds.add(rs.getInt(1)); // same as closest
          }
        }
      }
    return bestNodeIds;
    }

  // Point Address

  /** Find nearby address points and let user select one if # >= 2 */
  void selectPointAddress(final Component parentWindow, int screenX, int screenY) throws Exception {
    // An empty list, not null, means nothing was found here.
    List<MapDisplayObjectAddressPoint> addressPoints = findNearestPointAddress(screenX, screenY);
    if (addressPoints.isEmpty()) { // 0 result
      controller.showMessageBox("No Point Address found", null);
      controller.redraw();
      }
    else if (addressPoints.size() == 1) { // 1 result
      controller.switchToTable("RDF_ADDRESS_POINT", "ADDRESS_POINT_ID="+addressPoints.get(0).addressPointId, true);
      controller.redraw();
      }
    else { // 2..n results
      openPointAddressSelectionPopup(parentWindow, screenX, screenY, addressPoints);
      }
    }


  /**
   * Searches only within the current view rectangle, so off-screen address points are never
   * returned.
   */
  private List<MapDisplayObjectAddressPoint> findNearestPointAddress(int screenX, int screenY) throws Exception
    {
    MDContext mdContext = controller.mainComponent.getMapComponent().getCurrentMDContext();
    double[] lonLat = new double[2];
    mdContext.screenToMap(screenX, screenY, lonLat);
    WgsRectangle r = mdContext.getCurrentMapViewRect();
    // Find all address points within this distance: 2e-5 deg ~= 2m
    final double similarDistanceToleranceDegree = 2e-5;
    return map.findNearestVisiblePointAddress(
        lonLat[0], lonLat[1],
        r.left, r.right, r.bottom, r.top,
        similarDistanceToleranceDegree);
    }

  /**
   * Each entry is labelled with the address point's name and opens its RDF_ADDRESS_POINT row.
   */
  private void openPointAddressSelectionPopup(Component parentWindow, int x, int y, List<MapDisplayObjectAddressPoint> objs)
    {
    JPopupMenu popup = new JPopupMenu();
    for (final MapDisplayObjectAddressPoint obj : objs) {
      JMenuItem menuItem = new JMenuItem(obj.name);
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            controller.switchToTable("RDF_ADDRESS_POINT", "ADDRESS_POINT_ID="+obj.addressPointId, true);
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting Point Address", ex);
            }
          }});
      popup.add(menuItem);
      }
    popup.show(parentWindow, x, y);
    }

  // Area / Carto polygon

  /** Find overlapping areas and let user select one if # >= 2 */
  void selectArea(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Candidates are every polygon whose bounding box contains the click, not only polygons that
    // contain it exactly.
    List<MapDisplayObject> objs = findOverlappingAreas(screenX, screenY);
    if (objs.size() == 0) { // 0 result
      controller.showMessageBox("No area found", null);
      controller.redraw();
      return; // no error when user clicked on nothing
      }
    else if (objs.size() == 1) { // 1 result
      try {
        // The cast holds because findOverlappingAreas only collects objects from
        // LayerTileLoaderPolygon layers.
        selectRdfAreaById((MapDisplayObjectCartoPolygon) objs.get(0));
        }
      catch (Exception e1) {
        controller.showMessageBox("Error selecting area", e1);
        }
      return;
      }
    else { // 2..n results
      openAreaSelectionPopup(parentWindow, screenX, screenY, objs);
      }
    }

  /** List all area polygons on current map location.
   *  @return List of areas
   */
  private List<MapDisplayObject> findOverlappingAreas(int screenX, int screenY) throws Exception
    {
    // The click is converted to degrees and used both for the tile window and the box test.
    MDContext mdContext = controller.mainComponent.getMapComponent().getCurrentMDContext();
    double[] lonLat = new double[2];
    mdContext.screenToMap(screenX, screenY, lonLat);
    double lon = lonLat[0], lat = lonLat[1];

    List<MapDisplayObject> objs = new ArrayList<MapDisplayObject>();
    // Layers are visited in display order, which is also the order of the candidates in the popup.
    for (LayerTileLoaderMapDisplay layer : map.layers.getLayerTileLoaderMapDisplaysInDisplayOrder()) {
      // Derived layers that show another layer, and the terrain and elevation contour layers, are
      // skipped so each polygon appears once and background images are never offered.
      if (layer instanceof LayerTileLoaderPolygon &&
          layer.generalizeFromLayer == null && // not a view on another layer
          !(layer instanceof LayerTileLoaderDTM) &&
          !(layer instanceof LayerTileLoaderEnhancedElevationContour) // not one of the bg images
      ) {
        // Objects are loaded from a window of ±0.01 degree around the click, then filtered by
        // their own boxes.
        for (List<MapObject> l : map.getMapObjects(layer, lon - 0.01 , lon + 0.01, lat - 0.01, lat + 0.01, true).values()) { // 0.01 deg = ca. 1km at equator
          for (MapObject obj : l) {
            // isPointInBBox is a box test only, so overlapping or nearby polygons can both match.
            if (((MapDisplayObject) obj).isPointInBBox(lon, lat)) objs.add((MapDisplayObject) obj);
            }
          }
        }
      }
    return objs;
    }

  /**
   * Transit objects may come from either table: a link id above -1 selects the STL_LINK row,
   * otherwise the line id selects DCT_LINE.
   */
  private void selectTransitLinkById(MapDisplayObjectTransitLink transitLink) throws Exception
    {
    if (transitLink.m_iLinkId > -1)
      controller.switchToTable("STL_LINK", "LINK_ID="+transitLink.m_iLinkId, true, transitLink);
    else
      controller.switchToTable("DCT_LINE", "LINE_ID="+transitLink.m_iLineId, true, transitLink);
    controller.redraw();
    }

  private void selectRdfAreaById(MapDisplayObjectCartoPolygon obj) throws Exception
    {
    // An area row is keyed by CARTO_ID and FACE_ID together.
    controller.switchToTable("RDF_CARTO_FACE", "CARTO_ID="+
        obj.cartoId+";FACE_ID="+obj.faceId, true, obj);
    controller.redraw();
    }

  // Building footprint

  /** Find overlapping building footprints and let user select one if # >= 2 */
  void selectBuildingFootprint(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Same flow as selectArea, but over building layers found by
    // findOverlappingBuildingFootprints.
    List<MapDisplayObject> objs = findOverlappingBuildingFootprints(screenX, screenY);
    if (objs.size() == 0) { // 0 result
      controller.showMessageBox("No Building Footprint found", null);
      controller.redraw();
      return; // no error when user clicked on nothing
      }
    else if (objs.size() == 1) { // 1 result
      try {
      selectRdfBuildingFootprintById((MapDisplayBuildingPolygon) objs.get(0));
      }
      catch (Exception e1) {
        controller.showMessageBox("Error selecting Building Footprint", e1);
        }
      return;
      }
    else { // 2..n results
      openBuildingFootprintSelectionPopup(parentWindow, screenX, screenY, objs);
      }
    }

  /** List all building footprint polygons on current map location.
   *  @return List of building footprints
   */
  private List<MapDisplayObject> findOverlappingBuildingFootprints(int screenX, int screenY) throws Exception
    {
    // Same ±0.01 degree window and box test as findOverlappingAreas; only the layer choice
    // differs.
    MDContext mdContext = controller.mainComponent.getMapComponent().getCurrentMDContext();
    double[] lonLat = new double[2];
    mdContext.screenToMap(screenX, screenY, lonLat);
    double lon = lonLat[0], lat = lonLat[1];
    // Without an RDF_BUILDING table, buildings are looked for among polygon layers instead of
    // building layers.
    boolean old = !map.tableExists("RDF_BUILDING");
    List<MapDisplayObject> objs = new ArrayList<MapDisplayObject>();
    for (LayerTileLoaderMapDisplay layer : map.layers.getLayerTileLoaderMapDisplaysInDisplayOrder()) {
      // With RDF_BUILDING present, building layers are taken when the database is not LDM and
      // non-building layers when it is; without it, the same rule applies to polygon layers;
      // derived layers are always skipped.
      if ((old ? !(layer instanceof LayerTileLoaderPolygon) == map.getDbIsLdm() :
         !(layer instanceof LayerTileLoaderBuilding) == map.getDbIsLdm()) &&
          layer.generalizeFromLayer == null) { // not a view on another layer
        for (List<MapObject> l : map.getMapObjects(layer, lon - 0.01 , lon + 0.01, lat - 0.01, lat + 0.01, true).values()) { // 0.01 deg = ca. 1km at equator
          for (MapObject obj : l) {
            if (((MapDisplayObject) obj).isPointInBBox(lon, lat)) objs.add((MapDisplayObject) obj);
            }
          }
        }
      }
    return objs;
    }

  /**
   * The table must match findOverlappingBuildingFootprints: RDF_BUILDING when it exists, else the
   * carto face table keyed by the building id as CARTO_ID.
   */
  private void selectRdfBuildingFootprintById(MapDisplayBuildingPolygon obj) throws Exception
    {
    // use RDF_BUILDING if present, else buildings are carto faces
    if (map.tableExists("RDF_BUILDING")) {
      controller.switchToTable("RDF_BUILDING", "BUILDING_ID="+obj.buildingId, true, obj);
      }
    else {
      // Here only CARTO_ID is given, so every face of that carto id is listed.
      controller.switchToTable("RDF_CARTO_FACE", "CARTO_ID="+obj.buildingId, true, obj);
      }
    controller.redraw();
    }

  // POI

  /** Find nearby POIs and let user select one if # >= 2 */
  void selectPoi(final Component parentWindow, int screenX, int screenY) throws Exception {
    // Only layers whose table name starts with RDFPL_POI are searched; null means no hit at all.
    List<MapDisplayObject> objs = findNearestVisiblePointObjects(screenX, screenY, SIMILAR_DISTANCE_TOLERANCE_DEGREE,  map.layers.getLayerByTableNamePrefix("RDFPL_POI"));
    if (objs == null) { // 0 result
      controller.showMessageBox("No POI found", null);
      controller.redraw();
      return;
      }
    // skip these feature types (4444, 9709 and 9998 are City POIs)
    Iterator<MapDisplayObject> it = objs.iterator(); while (it.hasNext()) { MapDisplayObject o = it.next(); switch (o.featureType.featureTypeNum) { case 4444 : case 9709 : case 9998 : case 1111 : it.remove(); } }
    // The filter above removes City POI feature types and type 1111, so an all-filtered result is
    // reported like no result.
    if (objs.isEmpty()) { // 0 result
      controller.showMessageBox("No POI found", null);
      controller.redraw();
      return;
      }
    // 1..n results
    try {
      String ids = "";
      // Ids are joined with commas, e.g. 3, 5 and 9 give "3,5,9", so all hits appear in the table
      // at once through the "in" form.
      for (MapDisplayObject o : objs) { ids += (ids.isEmpty() ? "" : ",") + ((MapDisplayObjectPoi) o).poiId; }
      // The object itself is passed only when there is exactly one hit; with several, null is
      // passed.
      controller.switchToTable("RDF_POI", "POI_ID=("+ids+")", true, objs.size() == 1 ? objs.get(0) : null);
      controller.redraw();
      }
    catch (Exception e1) {
      controller.showMessageBox("Error selecting POI", e1);
      }
    // With several POIs the table already lists them all, and the popup then lets the user open a
    // single one.
    if (objs.size() <= 1) return; // 0 shown, 1 shown
    openPoiSelectionPopup(parentWindow, screenX, screenY, objs);
    }

  /** Find nearby point objects (e.g. poi, citypoi)
   *  close to given screen coordinates.
   *  @param searchLayers the layers to load data from
   *  @return If no similar point object is found, return null.
   *  Else return a List of point objects.
   */
  private List<MapDisplayObject> findNearestVisiblePointObjects(int screenX, int screenY,
      double similarDistanceToleranceDegree, LayerTileLoader[] searchLayers)
      throws Exception
    {
    // Point lookups are limited to the current view rectangle and to the given layers.
    MDContext mdContext = controller.mainComponent.getMapComponent().getCurrentMDContext();
    double[] lonLat = new double[2];
    mdContext.screenToMap(screenX, screenY, lonLat);
    WgsRectangle r = mdContext.getCurrentMapViewRect();
    return map.findNearestVisiblePointObjects(
                    lonLat[0], lonLat[1],
                    r.left, r.right, r.bottom, r.top,
                    similarDistanceToleranceDegree, searchLayers);
    }

  /**
   * Every entry is cast to MapDisplayObjectPoi, which holds for objects from the RDFPL_POI layers
   * used by selectPoi.
   */
  private void openPoiSelectionPopup(Component parentWindow, int x, int y, List<MapDisplayObject> objs)
    {
    JPopupMenu poisPopup = new JPopupMenu();
    for (MapDisplayObject obj : objs) {
      // Captured in a final local so each menu handler opens its own POI.
      final MapDisplayObjectPoi obj1 = (MapDisplayObjectPoi) obj;
      JMenuItem menuItem = new JMenuItem(obj1.featureType.descr + (obj1.name == null ? "" : (" " + obj1.name)));
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            controller.switchToTable("RDF_POI", "POI_ID="+obj1.poiId, true, obj1);
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting POI", ex);
            }
          }});
      poisPopup.add(menuItem);
      }
    poisPopup.show(parentWindow, x, y);
    }

  // CITY POI

  /** Find nearby City POIs (at most 10) and let user select one if # >= 2 */
  void selectCityPoi(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Uses the wider City POI radius and only layers whose table name starts with RDFPL_CITY_POI.
    List<MapDisplayObject> objs = findNearestVisiblePointObjects(screenX, screenY, CITY_POI_SEARCH_RADIUS_DEGREE, map.layers.getLayerByTableNamePrefix("RDFPL_CITY_POI"));
    if (objs == null) { // 0 result
      controller.showMessageBox("No City POI found", null);
      controller.redraw();
      return;
      }
    // keep only City POI feature types
    Iterator<MapDisplayObject> it = objs.iterator(); while (it.hasNext()) { MapDisplayObject o = it.next(); switch (o.featureType.featureTypeNum) { default: it.remove(); case 4444 : case 9709 : case 9998 : } }
    // The switch above removes every feature type in the default branch and falls through
    // harmlessly to the empty cases, so only types 4444, 9709 and 9998 remain.
    if (objs.isEmpty()) { // 0 result
      controller.showMessageBox("No City POI found", null);
      controller.redraw();
      return;
      }
    // 1..n results
    while (objs.size() > 10) objs.remove(objs.size()-1); // keep at most 10 objects
    // Only the first 10 remaining objects are joined into the id list.
    String ids = "";
    for (MapDisplayObject o : objs) { ids += (ids.isEmpty() ? "" : ",") + ((MapDisplayObjectCityPoi) o).getPoiId(); }
    // Unlike selectPoi, an exception here is not caught and goes to the caller.
    controller.switchToTable("RDF_CITY_POI", "POI_ID=("+ids+")", true, (objs.size() == 1) ? objs.get(0) : null);
    // As with POIs, the table shows all hits and the popup is added only for two or more.
    if (objs.size() <= 1) return; // 0 shown, 1 shown
    openCityPoiSelectionPopup(parentWindow, screenX, screenY, objs);
    }

  /**
   * Every entry must be a MapDisplayObjectCityPoi, and its id comes from getPoiId() rather than a
   * field.
   */
  private void openCityPoiSelectionPopup(Component parentWindow, int x, int y, List<MapDisplayObject> objs)
    {
    JPopupMenu poisPopup = new JPopupMenu();
    for (MapDisplayObject obj : objs) {
      final MapDisplayObjectCityPoi obj1 = (MapDisplayObjectCityPoi) obj;
      JMenuItem menuItem = new JMenuItem(obj1.featureType.descr + (obj1.name == null ? "" : (" " + obj1.name)));
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            controller.switchToTable("RDF_CITY_POI", "POI_ID="+obj1.getPoiId(), true, obj1);
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting City POI", ex);
            }
          }});
      poisPopup.add(menuItem);
      }
    poisPopup.show(parentWindow, x, y);
    }

  // Carto polygon popup (choice)

  private void openAreaSelectionPopup(Component parentWindow, int x, int y, List<MapDisplayObject> objs)
    {
    // Entries are cast to MapDisplayObjectCartoPolygon, matching what findOverlappingAreas
    // returns.
    JPopupMenu areasPopup = new JPopupMenu();
    for (MapDisplayObject obj : objs) {
      final MapDisplayObjectCartoPolygon obj1 = (MapDisplayObjectCartoPolygon) obj;
      JMenuItem menuItem = new JMenuItem(obj1.featureType.descr + (obj1.name == null ? "" : (" " + obj1.name)));
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            selectRdfAreaById(obj1);
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting area", ex);
            }
          }});
      areasPopup.add(menuItem);
      }
    areasPopup.show(parentWindow, x, y);
    }

  /**
   * Same entries as openAreaSelectionPopup, but choosing one also reports the polygon's area in
   * square metres.
   */
  private void openAreaSizeSelectionPopup(Component parentWindow, int x, int y, List<MapDisplayObject> objs)
    {
    JPopupMenu areasPopup = new JPopupMenu();
    for (MapDisplayObject obj : objs) {
      final MapDisplayObjectCartoPolygon obj1 = (MapDisplayObjectCartoPolygon) obj;
      JMenuItem menuItem = new JMenuItem(obj1.featureType.descr + (obj1.name == null ? "" : (" " + obj1.name)));
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            // The table switch runs first; if it throws, no area message is shown.
            controller.switchToTable("RDF_CARTO_FACE", "CARTO_ID="+obj1.cartoId+";FACE_ID="+obj1.faceId, true, obj1);
            // The area is computed from the object's latLonZ geometry by CoordinateUtils and shown
            // in an info box.
            controller.mainComponent.showInfoMessageBox("CartoId: "+obj1.cartoId + " Area: "+
                  CoordinateUtils.calculatePolygonAreaSize(obj1.latLonZ) + " m2" );
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting area", ex);
            }
          }});
      areasPopup.add(menuItem);
      }
    areasPopup.show(parentWindow, x, y);
    }

  /**
   * Entries are cast to MapDisplayBuildingPolygon, matching findOverlappingBuildingFootprints.
   */
  private void openBuildingFootprintSelectionPopup(Component parentWindow, int x, int y, List<MapDisplayObject> objs)
    {
    JPopupMenu buildingPopup = new JPopupMenu();
    for (MapDisplayObject obj : objs) {
      final MapDisplayBuildingPolygon obj1 = (MapDisplayBuildingPolygon) obj;
      JMenuItem menuItem = new JMenuItem(obj1.featureType.descr + (obj1.name == null ? "" : (" " + obj1.name)));
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            selectRdfBuildingFootprintById(obj1);
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting Building Footprint", ex);
            }
          }});
      buildingPopup.add(menuItem);
      }
    buildingPopup.show(parentWindow, x, y);
    }

  /**
   * Like openBuildingFootprintSelectionPopup, but the handler switches without passing the object
   * and then shows the footprint area.
   */
  private void openBuildingFootprintSizeSelectionPopup(Component parentWindow, int x, int y, List<MapDisplayObject> objs)
    {
    JPopupMenu buildingPopup = new JPopupMenu();
    for (MapDisplayObject obj : objs) {
      final MapDisplayBuildingPolygon obj1 = (MapDisplayBuildingPolygon) obj;
      JMenuItem menuItem = new JMenuItem(obj1.featureType.descr + (obj1.name == null ? "" : (" " + obj1.name)));
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            // Same table choice as selectRdfBuildingFootprintById, checked again when the entry is
            // chosen.
            if (map.tableExists("RDF_BUILDING") ) controller.switchToTable("RDF_BUILDING", "BUILDING_ID="+obj1.buildingId, true);
            else controller.switchToTable("RDF_CARTO_FACE", "CARTO_ID="+obj1.buildingId, true);
            controller.mainComponent.showInfoMessageBox("BuildingId: "+obj1.buildingId + " Area: "+
                CoordinateUtils.calculatePolygonAreaSize(obj1.latLonZ) + " m2" );
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting Building Footprint", ex);
            }
          }});
      buildingPopup.add(menuItem);
      }
    buildingPopup.show(parentWindow, x, y);
    }

  // Admin Hierarchy

  /** Find nearby links and if #==1 or user selected a link so "showAdmin" for it.
   */
  void showAdmin(final Component parentWindow, int screenX, int screenY, final boolean rightSide) throws Exception
    {
    // Carto polygons and transit lines are left out of the link search; a single hit must still be
    // a road or carto link.
    List<MapDisplayObject> objs = findNearestLinks(screenX, screenY, SIMILAR_DISTANCE_TOLERANCE_DEGREE, true, false, true, false);
    if (objs == null) { // 0 result
      controller.showMessageBox("No link found", null);
      controller.redraw();
      return;
      }
    else if (objs.size() == 1) {
      // A single hit of any other class is reported as no link.
      if (!(objs.get(0) instanceof MapDisplayObjectRoadLink) && !(objs.get(0) instanceof MapDisplayObjectCartoLink)) {
        controller.showMessageBox("No link found", null);
        controller.redraw();
        return;
        }
      MapDisplayObject obj1 = objs.get(0);
      // Road and carto links keep their link id in different classes, so the id is read through
      // the matching cast.
      final int linkId = obj1 instanceof MapDisplayObjectRoadLink ? ((MapDisplayObjectRoadLink) obj1).linkId : ((MapDisplayObjectCartoLink) obj1).linkId;
      double[] lonLat = new double[2];
      controller.mainComponent.getMapComponent().getCurrentMDContext().screenToMap(screenX, screenY, lonLat);
      // Latitude and longitude are passed in integer units, e.g. lat 48.5 becomes 4850000, in the
      // order getAdminHierarchy expects: lat before lon.
      String[] adminHierarchy = getAdminHierarchy(linkId, rightSide, (int) Math.round(lonLat[1] * 100000), (int) Math.round(lonLat[0] * 100000), obj1.name);
      openAdminHierarchyDialog(parentWindow, screenX, screenY, adminHierarchy, rightSide, linkId);
      }
    else {
      openLinkAdminSelectionPopup(parentWindow, screenX, screenY, rightSide, objs);
      }
    }

  /**
   * Result has 27 entries, nine triples of type label, name and id: point address, house number
   * range, street, postal code, builtup, order 8, order 2, order 1 and country;
   * openAdminHierarchyDialog reads them in this order.
   */
  String[] getAdminHierarchy(int linkId, boolean rightSide, int lat, int lon, String roadName) throws Exception
    {
    // Entries never filled stay null; an id of Integer.MAX_VALUE means the lookup found no row.
    String[] result = new String[27];

    // Read all link geometry coords into big array: [lon,lat,lon,lat,...] in SEQ_NUM order
    try (PreparedStatement pstmt = map.prepareForAnyDB("select LON, LAT from RDF_LINK_GEOMETRY where LINK_ID = ? order by SEQ_NUM")
       ) {
      pstmt.setInt(1, linkId);
      try (ResultSet rs = pstmt.executeQuery()) {
        // The array starts at 1000 ints and doubles when full; two ints are written per row and
        // the length stays even, so the check before each pair keeps both writes in bounds.
        int[] c = new int[1000]; int nCoords = 0;
        while (rs.next()) {
          // Coordinates are read in SEQ_NUM order as lon, lat pairs.
          if (nCoords == c.length) c = Arrays.copyOf(c, 2 * c.length);
          c[nCoords++] = rs.getInt(1);
          c[nCoords++] = rs.getInt(2);
          }
        }
      }

    // read all address point records for the link side:
    List<String> address = new ArrayList<String>(), buildingName = new ArrayList<String>(),
        addressTrans = new ArrayList<String>(), buildingNameTrans = new ArrayList<String>();
    // The seven lists are filled in step, so index i describes the same address point in each.
    List<Integer> buildingLat = new ArrayList<Integer>(), buildingLon = new ArrayList<Integer>(), addressPointId = new ArrayList<Integer>();
    // Address points are joined to their translations with an outer join, so points without a
    // translation still appear with null translated fields; only points on the requested side of
    // the link are read.
    try (PreparedStatement pstmt = map.prepareForAnyDB(
        "select ap.ADDRESS, ap.BUILDING_NAME, ap.LAT, ap.LON, apt.ADDRESS, apt.BUILDING_NAME, ap.ADDRESS_POINT_ID "+
        "from RDF_ROAD_LINK rl, RDF_ADDRESS_POINT ap left outer join RDF_ADDRESS_POINT_TRANS apt on (ap.ADDRESS_POINT_ID = apt.ADDRESS_POINT_ID) "+
        "where rl.ROAD_LINK_ID = ap.ROAD_LINK_ID and ap.SIDE = '"+(rightSide ? "R" : "L")+"' and rl.LINK_ID = ?"
       ) ) {
      pstmt.setInt(1, linkId);
      try (ResultSet rs = pstmt.executeQuery()) {
      while (rs.next()) {
        address.add(rs.getString(1));
        buildingName.add(rs.getString(2));
        buildingLat.add(rs.getInt(3));
        buildingLon.add(rs.getInt(4));
        addressTrans.add(rs.getString(5));
        buildingNameTrans.add(rs.getString(6));
        addressPointId.add(rs.getInt(7));
        }
      } catch (SQLException e2) { // probably no Point Address available in this map
        // A failing query leaves the lists empty and the method continues without a point address.
        if (!noPointAddressWarned) {
          Logger.getLogger(getClass()).warn("Cannot query point address, probably the table RDF_ADDRESS_POINT is missing: "+e2.getMessage());
          noPointAddressWarned = true;
          }
        } // Point address is optional
      }

    // for all loaded point address objects: compute square distance to cursor, minimal square distance is best point
    double minDist2 = Double.MAX_VALUE; int minI = -1;
    // Picks the point with the smallest squared distance to the click in integer units; on a tie
    // the earlier row is kept.
    for (int i = 0; i < address.size(); i++) {
      int lonA = buildingLon.get(i).intValue();
      int latA = buildingLat.get(i).intValue();
      // Squared distance, e.g. offsets of 3 and 4 units give 25.
      double dist2 = (lonA - lon) * (lonA - lon) + (latA - lat) * (latA - lat);
      if (dist2 < minDist2) {
        minDist2 = dist2;
        minI = i;
        }
      }

    // read the best PointAddress object's address string values (+transl )
    String adr = address.size() == 0 ? "" : address.get(minI) + (addressTrans.get(minI) == null ? "" : (" [" + addressTrans.get(minI) + "]"));
    // Address and building name are joined with " / " and each translation follows in brackets,
    // e.g. "5 Main St [x] / Tower [y]"; with no points the text stays empty.
    if (address.size() > 0 && buildingName.get(minI) != null) adr += " / " + buildingName.get(minI) + (buildingNameTrans.get(minI) == null ? "" :(" [" + buildingNameTrans.get(minI) + "]"));
    // Triple 0: type label, address text, point id or Integer.MAX_VALUE when no point was found.
    result[0] = "PointAddress";
    result[1] = adr;
    // minI is only read when at least one point exists, because the list size is checked first.
    result[2] = Integer.toString(address.size() == 0 ? Integer.MAX_VALUE : addressPointId.get(minI));

    // 1. get & populate Address Range
    int adrRangeId = Integer.MAX_VALUE, roadLinkId = Integer.MAX_VALUE;
    // Defaults shown when the link side has no address range: empty scheme, "?" format, null first
    // and last numbers.
    String scheme = "";
    String firstAdr = null, lastAdr = null;
    String format = "?";
    // The range is joined through RIGHT_ or LEFT_ADDRESS_RANGE_ID, chosen by the requested side;
    // only the first row is used.
    try (PreparedStatement pstmt = map.prepareForAnyDB(
        "select ar.FIRST_ADDRESS, ar.LAST_ADDRESS, ar.SCHEME, ar.FORMAT, ar.ADDRESS_RANGE_ID, rl.ROAD_LINK_ID "+
        "from RDF_ROAD_LINK rl, RDF_ADDRESS_RANGE ar "+
        "where rl."+(rightSide ? "RIGHT" : "LEFT")+"_ADDRESS_RANGE_ID = ar.ADDRESS_RANGE_ID "+
        "  and rl.LINK_ID = ?"
       ) ) {
      pstmt.setInt(1, linkId);
      try (ResultSet rs = pstmt.executeQuery()) {
      if (rs.next()) {
        firstAdr = rs.getString(1);
        lastAdr = rs.getString(2);
        scheme = rs.getString(3);
        format = rs.getString(4);
        adrRangeId = rs.getInt(5);
        roadLinkId = rs.getInt(6);
      } } }

    // 2. Address Range attributes
    result[3] = "HouseNumber";
    // Scheme letters M, E and O read as mixed, even and odd; any other letter shows "?", a null
    // scheme "null"; e.g. "E" gives "even <format> 2 ... 40".
    result[4] =
      (scheme==null ?"null":
        scheme.equals("M") ? "mixed" : scheme.equals("E") ? "even" : scheme.equals("O") ? "odd" : "?") + " "+format+" "+firstAdr+" ... "+lastAdr;
    // Triple 1 carries the range id and triple 2 the road link id from the same row, both
    // Integer.MAX_VALUE when no range row exists.
    result[5] = Integer.toString(adrRangeId); // get addr range ID
    result[6] = "StreetName";
    result[7] = roadName;
    result[8] = Integer.toString(roadLinkId);

    // get & populate Postal Area
    String zip = "?";
    // Zip stays "?" and the id Integer.MAX_VALUE when the link side has no postal area.
    int postAreaId = Integer.MAX_VALUE;
    // Postal area is read through RIGHT_ or LEFT_POSTAL_AREA_ID of the link, first row only.
    try (PreparedStatement pstmt = map.prepareForAnyDB(
        "select pa.POSTAL_CODE, pa.POSTAL_AREA_ID from RDF_LINK l, RDF_POSTAL_AREA pa "+
        "where l."+(rightSide ? "RIGHT" : "LEFT")+"_POSTAL_AREA_ID = pa.POSTAL_AREA_ID "+
        "  and l.LINK_ID = ?"
       ) ) {
      pstmt.setInt(1, linkId);
      try (ResultSet rs = pstmt.executeQuery()) {
      if (rs.next()) {
        zip = rs.getString(1);
        postAreaId = rs.getInt(2);
      } } }
    result[9] = "PostalCode";
    result[10] = zip;
    result[11] = Integer.toString(postAreaId);

    // get & populate Admin Places
    try (PreparedStatement pstmt = map.prepareForAnyDB(
        "select COUNTRY_ID, ORDER1_ID, ORDER2_ID, ORDER8_ID, BUILTUP_ID, ADMIN_ORDER "+
        "from RDF_LINK l, RDF_ADMIN_HIERARCHY ah "+
          "where ((l."+(rightSide ? "RIGHT" : "LEFT")+"_ADMIN_PLACE_ID = ah.BUILTUP_ID and ah.ADMIN_ORDER = 9) "+
          "       or "+
          "       (l."+(rightSide ? "RIGHT" : "LEFT")+"_ADMIN_PLACE_ID = ah.ORDER8_ID and ah.ADMIN_ORDER = 8)) "+
          "  and l.LINK_ID = ?"
        ) ) {
      // The hierarchy row matches when the side's admin place is a builtup area (order 9) or an
      // order 8 place.
      pstmt.setInt(1, linkId);
      try (ResultSet rs = pstmt.executeQuery()) {
      // Only the first row is used; with no row, triples 4 to 8 keep null types and ids.
      if (rs.next()) {
        // Ids fill the third slot of each triple from country (24..26) down to builtup (12..14);
        // the name slots between them are filled by the names loop below.
        result[24] = "Country";
        result[26] = rs.getString(1);
        result[21] = "Order1";
        result[23] = rs.getString(2);
        result[18] = "Order2";
        result[20] = rs.getString(3);
        result[15] = "Order8";
        result[17] = rs.getString(4);
        result[12] = "Builtup";
        // The builtup id is kept only when the row was matched at admin order 9; for an order 8
        // match it stays null.
        result[14] = rs.getInt(6) == 9 ? rs.getString(5) : null;
      } } }

    // Get and append names
    try (PreparedStatement pstmt = map.prepareForAnyDB(
        "select fn.name from RDF_FEATURE_NAMES fns, RDF_FEATURE_NAME fn "+
        "where fns.name_id = fn.name_id and fns.is_exonym = 'N' and fns.name_type = 'B' and fns.OWNER = 'A' "+
        "and fns.feature_id = ?"
       ) ) {
    // The second statement reads the translated name for the same feature id and is appended in
    // brackets.
    try (PreparedStatement pstmt2 = map.prepareForAnyDB(
        "select fn.name from RDF_FEATURE_NAMES fns, RDF_FEATURE_NAME_TRANS fn "+
        "where fns.name_id = fn.name_id and fns.is_exonym = 'N' and fns.name_type = 'B' and fns.OWNER = 'A' "+
        "and fns.feature_id = ?"
       ) ) {
      // Loop i = 3..7 covers triples 4 to 8: the id is at 3i+5 and the name goes to 3i+4, e.g. i =
      // 3 reads result[14] and writes result[13].
      for (int i = 3; i < 8; i++) {
      String r = result[3 * i + 5];
      // A null or empty id is looked up as 0.
      pstmt.setLong(1, Long.parseLong(r == null || r.length() == 0 ? "0" : r));
      try (ResultSet rs = pstmt.executeQuery()) {
      // Without a base name the slot becomes "" and a translation, if found, is appended to that
      // empty string.
      result[3 * i + 4] = rs.next() ? rs.getString(1) : "";
      }
      pstmt2.setLong(1, Long.parseLong(r == null || r.length() == 0 ? "0" : r));
      try (ResultSet rs = pstmt2.executeQuery()) {
      if (rs.next()) result[3 * i + 4] +=" ["+rs.getString(1)+"]";
      } }
      }
      }
    // Returned with point address, range, street and postal code triples always filled, and admin
    // triples filled only when a hierarchy row was found.
    return result;
    }

  /**
   * Handlers compute the admin hierarchy only after the user picks a link.
   */
  private void openLinkAdminSelectionPopup(
      final Component parentWindow, final int x, final int y,
      final boolean rightSide, List<MapDisplayObject> objs)
    {
    // The click is converted once when the popup opens, so every handler uses the same map
    // position even if the view changes later.
    final double[] lonLat = new double[2];
    controller.mainComponent.getMapComponent().getCurrentMDContext().screenToMap(x, y, lonLat);
    JPopupMenu linksPopup = new JPopupMenu();
    for (final MapDisplayObject obj : objs) {
      final String name = obj.featureType.descr + (obj.name == null ? "" : (" " + obj.name));
      JMenuItem menuItem = new JMenuItem(name);
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          // Every candidate is cast as a road link or else a carto link, the two classes the link
          // search returns here.
          int linkId = (obj instanceof MapDisplayObjectRoadLink) ? ((MapDisplayObjectRoadLink) obj).linkId : ((MapDisplayObjectCartoLink) obj).linkId;
          try {
            String[] adminHierarchy = getAdminHierarchy(linkId, rightSide, (int) Math.round(lonLat[1] * 100000), (int) Math.round(lonLat[0] * 100000), obj.name);
            openAdminHierarchyDialog(parentWindow, x, y, adminHierarchy, rightSide, linkId);
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting link "+name+" ("+linkId+"): ", ex);
            }
          }});
      linksPopup.add(menuItem);
      }
    linksPopup.show(parentWindow, x, y);
    }

  /**
   * The parent component must be a JFrame because of the cast below; the dialog shows one button
   * per triple of the hierarchy array.
   */
  private void openAdminHierarchyDialog(Component parentWindow, int x, int y, String[] adminHierarchy, final boolean isRight, final int linkId)
    {
    // The title names the side of the link that was queried.
    JDialog adminsPopup = new JDialog((JFrame) parentWindow, (isRight ? "Right" : "Left")+" Admin Hierarchy");
    adminsPopup.getContentPane().setLayout(new BoxLayout(adminsPopup.getContentPane(), BoxLayout.Y_AXIS));
    adminsPopup.getContentPane().add(new JLabel("Link "+linkId));
    // Nine rows, one per triple; the table and key column for each row come from the arrays below
    // at the same index.
    for (int i = 0; i < 9; i++) {
      // Row i reads type, name and id from slots 3i, 3i+1 and 3i+2.
      final String type = adminHierarchy[3 * i], name = adminHierarchy[3 * i + 1], id = adminHierarchy[3 * i + 2];
      // Rows 4 to 7 (builtup, order 8, order 2, order 1) all open RDF_ADMIN_PLACE, row 8 opens
      // RDF_COUNTRY.
      final String table =
          new String[] { "RDF_ADDRESS_POINT", "RDF_ADDRESS_RANGE", "RDF_ROAD_LINK", "RDF_POSTAL_AREA",
          "RDF_ADMIN_PLACE","RDF_ADMIN_PLACE", "RDF_ADMIN_PLACE", "RDF_ADMIN_PLACE", "RDF_COUNTRY" } [i];
      final String keyName =
          new String[] { "ADDRESS_POINT_ID", "ADDRESS_RANGE_ID", "ROAD_LINK_ID", "POSTAL_AREA_ID",
          "ADMIN_PLACE_ID","ADMIN_PLACE_ID", "ADMIN_PLACE_ID", "ADMIN_PLACE_ID", "COUNTRY_ID" } [i];
      JButton rowButton = new JButton(type + " = " + (name == null ? "(null)" : name));
      rowButton.setFont(DEFAULT_FONT);
      rowButton.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            // A null id or the Integer.MAX_VALUE marker means the lookup found nothing, so no
            // table switch is made.
            if (id == null || Integer.parseInt(id) == Integer.MAX_VALUE) {
              controller.showMessageBox("Nothing found for "+type+" "+name+" (null)", null);
              return;
              }
            controller.switchToTable(table, keyName+"="+id, true);
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting "+type+" "+name+" ("+id+") for link "+linkId+": ", ex);
          }}});
      adminsPopup.getContentPane().add(rowButton);
      }
    // The dialog is sized to its buttons and placed at the click position.
    adminsPopup.pack();
    adminsPopup.validate();
    adminsPopup.setLocation(x, y);
    adminsPopup.setVisible(true);
    }

  // Zones at a Link

  /** Find nearby links and if #==1 or user selected a link so findZonesAtLink */
  void selectZone(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Same link search as showAdmin: road and carto links only.
    List<MapDisplayObject> objs = findNearestLinks(screenX, screenY, SIMILAR_DISTANCE_TOLERANCE_DEGREE, true, false, true, false);
    if (objs == null) { // 0 result
      controller.showMessageBox("No link found", null);
      controller.redraw();
      return;
      }
    else if (objs.size() == 1) {
      // Zones arrive as a flat list of id, type pairs, so the list size is twice the zone count.
      ArrayList<String> zones = new ArrayList<String>();
      try {
        MapDisplayObject obj1 = objs.get(0);
        int linkId = obj1 instanceof MapDisplayObjectRoadLink ? ((MapDisplayObjectRoadLink) obj1).linkId : ((MapDisplayObjectCartoLink) obj1).linkId;
        findZonesAtLink(linkId, zones);
        }
      catch (Exception e1) {
        controller.showMessageBox("Error looking up link's zones", e1);
        }
      // A lookup error is shown and then also reported as no zones, because the list stays empty.
      if (zones.size() == 0) { // 0 zones found
        controller.showMessageBox("No zones found at link", null);
        controller.redraw();
        return;
        }
      else if (zones.size() == 2) { // 1 zone: ID and type
        // Size 2 means one zone, and index 0 holds its id.
        controller.switchToTable("RDF_ZONE", "ZONE_ID="+zones.get(0), true);
        controller.redraw();
        }
      else { // 2..n
        // Two or more zones are listed by type and id for the user to choose.
        openZoneSelectionPopup(parentWindow, screenX, screenY, zones);
        }
      }
    else {
      openLinkZoneSelectionPopup(parentWindow, screenX, screenY, objs);
      }
    }


  /** For a given link, look up all zones where it is contained and add zone ID and zone type (as Strings) to the result list. */
  private void findZonesAtLink(final int linkId, List<String> result) throws SQLException
    {
    // distinct keeps a zone once even if the link is tied to it several times.
    try (PreparedStatement pstmt = map.prepareForAnyDB(
        "select distinct z.ZONE_ID, z.ZONE_TYPE "+
        "from RDF_LINK_ZONE lz, RDF_ZONE z "+
          "where lz.ZONE_ID = z.ZONE_ID "+
          "  and lz.LINK_ID = ?"
        ) ) {
      pstmt.setInt(1, linkId);
      try (ResultSet rs = pstmt.executeQuery()) {
      // Each row adds two strings, id then type, which openZoneSelectionPopup reads back in pairs.
      while (rs.next()) {
        int zoneId = rs.getInt(1);
        String zoneType = rs.getString(2);
        result.add(Integer.toString(zoneId));
        result.add(zoneType);
        }
    } } }

  /**
   * Same zone decision as selectZone, taken for the link chosen from the popup.
   */
  private void openLinkZoneSelectionPopup(
      final Component parentWindow, final int x, final int y,
      List<MapDisplayObject> objs)
    {
    JPopupMenu linksPopup = new JPopupMenu();
    for (final MapDisplayObject obj : objs) {
      // The link id is computed when the popup is built, not when an entry is chosen.
      final int linkId = obj instanceof MapDisplayObjectRoadLink ? ((MapDisplayObjectRoadLink) obj).linkId : ((MapDisplayObjectCartoLink) obj).linkId;
      final String name = obj.featureType.descr + (obj.name == null ? "" : (" " + obj.name));
      JMenuItem menuItem = new JMenuItem(name);
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          List<String> zones = new ArrayList<String>();
          try {
            findZonesAtLink(linkId, zones);
            }
          catch (Exception e1) {
            controller.showMessageBox("Error looking up link's zones", e1);
            }
          if (zones.size() == 0) {
            controller.showMessageBox("No zones found at link", null);
            controller.redraw();
            return;
            }
          else if (zones.size() == 2) { // 1 zone: ID and type
            try {
              controller.switchToTable("RDF_ZONE", "ZONE_ID="+zones.get(0), true);
              controller.redraw();
              }
            catch (Exception ex) {
              controller.showMessageBox("Error selecting zone", ex);
              }
            }
          else { // 2..n
            openZoneSelectionPopup(parentWindow, x, y, zones);
            }
          }});
      linksPopup.add(menuItem);
      }
    linksPopup.show(parentWindow, x, y);
    }

  /** Let user choose one zone ID */
  private void openZoneSelectionPopup(Component parentWindow, int x, int y, List<String> zones)
    {
    // Entries are labelled "<type> Zone <id>" and each opens its RDF_ZONE row.
    JPopupMenu zonesPopup = new JPopupMenu();
    // Steps by two over the id, type pairs; an odd-sized list would fail on the last get(i + 1).
    for (int i = 0 ; i < zones.size() ; i += 2) {
      final String zoneId = zones.get(i);
      String zoneType = zones.get(i + 1);
      JMenuItem menuItem = new JMenuItem(zoneType + " Zone " + zoneId);
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          { try {
            controller.switchToTable("RDF_ZONE", "ZONE_ID="+zoneId, true);
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error selecting zone", ex);
            }
          }});
      zonesPopup.add(menuItem);
      }
    zonesPopup.show(parentWindow, x, y);
    }

  // Conditions at a link

  /** Find nearby links and if #==1 or user selected a link so selectConditionAtLink */
  void selectCondition(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Only road links are searched here, so the single-hit cast to MapDisplayObjectRoadLink below
    // matches the search.
    List<MapDisplayObject> objs = findNearestLinks(screenX, screenY, SIMILAR_DISTANCE_TOLERANCE_DEGREE, true, false, false, false);
    if (objs == null) { // 0 result
      controller.showMessageBox("No link found", null);
      controller.redraw();
      return;
      }
    else if (objs.size() == 1) {
      // With one link the conditions are looked up at once; several links first open a link popup.
      selectConditionAtLink(parentWindow, screenX, screenY, ((MapDisplayObjectRoadLink) objs.get(0)).linkId);
      }
    else { // 2..n result links:
      openLinkConditionSelectionPopup(parentWindow, screenX, screenY, objs);
      }
    }

  /** Let user chose a link; then selectConditionAtLink */
  private void openLinkConditionSelectionPopup(final Component parentWindow, final int x, final int y, List<MapDisplayObject> objs)
    {
    // Each entry looks up the conditions of its own link when chosen.
    JPopupMenu linksPopup = new JPopupMenu();
    for (final MapDisplayObject obj : objs) {
      final String name = obj.featureType.descr + (obj.name == null ? "" : (" " + obj.name));
      JMenuItem menuItem = new JMenuItem(name);
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          // Entries here can only be road links, given the search in selectCondition, but both
          // link classes are accepted.
          int linkId = obj instanceof MapDisplayObjectRoadLink ? ((MapDisplayObjectRoadLink) obj).linkId : ((MapDisplayObjectCartoLink) obj).linkId;
          selectConditionAtLink(parentWindow, x, y, linkId);
          }});
      linksPopup.add(menuItem);
      }
    linksPopup.show(parentWindow, x, y);
    }

  /** Show popup menu with all conditions for a link.
   *  If there is only one condition, directly call selectConditionById
   */
  private void selectConditionAtLink(final Component parentWindow, int x, int y, final int linkId)
    {
    // Any lookup error is caught and shown; this method throws nothing to its callers.
    try {
      List<Integer> conds = new ArrayList<Integer>();
      findConditionsAtLink(linkId, conds);
      // Conditions come as id, type pairs; lane-level ids are negative.
      if (conds.size() == 0) { // 0 conditions found
        controller.showMessageBox("No conditions found at link "+linkId, null);
        controller.redraw();
        return;
        }
      else if (conds.size() == 2) { // 1 found condition
        // One condition: the sign is dropped and its table row opened directly.
        selectConditionById(Math.abs(conds.get(0)), conds.get(1));
        return;
        }
      // Two or more conditions go into a popup with one entry per pair.
      JPopupMenu condsPopup = new JPopupMenu();
      for (int i = 0 ; i < conds.size() ; i += 2) {
        // condId keeps its sign so the label can show link or lane level.
        final int condId = conds.get(i);
        final int condType = conds.get(i + 1);
        String condTypeDesc = null;
        try {
          // Load condition type descr.
          condTypeDesc = map.getTableColumnAttributeDescriptions("RDF_CONDITION", "CONDITION_TYPE", Integer.toString(condType));
          }
        catch (Exception e) {}; // ignore absent condition type description
        // Non-negative ids come from the link-level part of the query, negative ones from the
        // lane-level part.
        String laneLevel = condId >= 0 ? "link" : "lane";
        // Example label: "Type 7 [descr] Condition #123 (lane level)", where the description is
        // omitted if none was found.
        JMenuItem menuItem = new JMenuItem("Type " + condType + (condTypeDesc == null ? "" : (" ["+condTypeDesc+"]")) + " Condition #" + Math.abs(condId) + " ("+laneLevel+" level)");
        menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
            {
            selectConditionById(Math.abs(condId), condType);
            }});
        condsPopup.add(menuItem);
        }
      condsPopup.show(parentWindow, x, y);
    }
    catch (Exception e1) {
      controller.showMessageBox("Error looking up link's conditions", e1);
      }
  }

  /** Load all condition IDs and types for the given link.
   *  If the condition belongs to lane level, store negated condition ID in the result list.
   */
  private void findConditionsAtLink(final int linkId, List<Integer> result) throws SQLException
    {
    // Link-level conditions come through the link's nav strands, lane-level ones through its
    // lanes; lane-level ids are negated in SQL so both can share one list.
    String s =
        "select distinct c.CONDITION_ID, c.CONDITION_TYPE "+
        "from RDF_NAV_STRAND s, RDF_CONDITION c "+
        "where s.NAV_STRAND_ID = c.NAV_STRAND_ID "+
        "  and s.LINK_ID = ? "+
        "union all "+
        "select distinct -c.CONDITION_ID, c.CONDITION_TYPE "+
        "from RDF_LANE l, RDF_LANE_NAV_STRAND s, RDF_CONDITION c "+
        "where l.LANE_ID = s.LANE_ID and s.CONDITION_ID = c.CONDITION_ID "+
        "  and l.LINK_ID = ? ";

    // Both placeholders receive the same link id, one for each half of the union.
    try (PreparedStatement pstmt = map.prepareForAnyDB(s)
       ) {
      // Both halves are distinct on their own, but union all keeps rows from both halves.
      pstmt.setInt(1, linkId);
      pstmt.setInt(2, linkId);
      try (ResultSet rs = pstmt.executeQuery()) {
      while (rs.next()) {
      int condId = rs.getInt(1);
      result.add(condId);
      result.add(rs.getInt(2));
      } }
      }
    }

  /** Show RDF condition table with all rows for this condition ID */
  private void selectConditionById(final int conditionId, int conditionType)
    {
    // Only the condition id is used for the table switch; the type argument is not part of the
    // key.
    try {
      controller.switchToTable("RDF_CONDITION", "CONDITION_ID="+conditionId, true);
      controller.redraw();
      }
    catch (Exception e1) {
      controller.showMessageBox("Error selecting condition", e1);
      }
    }

  // Link length

  /** Find nearby links and let user select one to tell its length */
  void calculateSelectedLinkLength(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Road and carto links are candidates; transit lines and polygons are excluded.
    List<MapDisplayObject> objs = findNearestLinks(screenX, screenY, SIMILAR_DISTANCE_TOLERANCE_DEGREE, true, false, true, false);
    if (objs == null) { // 0 result
      controller.showMessageBox("No link found", null);
      controller.redraw();
      return;
      }
    // A popup is shown even for a single link, so the user always confirms before the length is
    // computed.
    JPopupMenu linksPopup = new JPopupMenu();
    for (final MapDisplayObject obj : objs) {
      final int linkId = obj instanceof MapDisplayObjectRoadLink ? ((MapDisplayObjectRoadLink) obj).linkId : ((MapDisplayObjectCartoLink) obj).linkId;
      String name = obj.featureType.descr + (obj.name == null ? "" : (" " + obj.name));
      JMenuItem menuItem = new JMenuItem(name);
      menuItem.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e)
          {
          try {
            // The link's table row is opened before the length is computed and shown.
            controller.switchToTable("RDF_LINK", "LINK_ID="+linkId, true, obj);
            // Length comes from CoordinateUtils using the link id and the map, reported in metres,
            // and is also logged.
            String res = "Link " +linkId + " is " + CoordinateUtils.calculateLinkLength(linkId, map) + " meters long";
            controller.logger.info(res);
            controller.mainComponent.showInfoMessageBox(res);
            controller.redraw();
            }
          catch (Exception ex) {
            controller.showMessageBox("Error computing link length", ex);
            }
          }});
      linksPopup.add(menuItem);
      }
    linksPopup.show(parentWindow, screenX, screenY);
    }

  // Area size

  void calculateSelectedAreaSize(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Same candidates as selectArea, but every case, even a single hit, goes through the size
    // popup.
    List<MapDisplayObject> objs = findOverlappingAreas(screenX, screenY);
    if (objs.size() == 0) { // 0 result
      controller.showMessageBox("No area found", null);
      controller.redraw();
      return; // no error when user clicked on nothing
      }
    // Choosing an entry opens the face row and shows its area.
    openAreaSizeSelectionPopup(parentWindow, screenX, screenY, objs);
    }

  // Building footprint area size

  void calculateBuildingFootprintAreaSize(final Component parentWindow, int screenX, int screenY) throws Exception
    {
    // Same candidates as selectBuildingFootprint; even a single footprint goes through the size
    // popup.
    List<MapDisplayObject> objs = findOverlappingBuildingFootprints(screenX, screenY);
    if (objs.size() == 0) { // 0 result
      controller.showMessageBox("No Building Footprint found", null);
      controller.redraw();
      return; // no error when user clicked on nothing
      }
    // Choosing an entry opens the building or carto face row and shows the footprint area.
    openBuildingFootprintSizeSelectionPopup(parentWindow, screenX, screenY, objs);
    }

}
