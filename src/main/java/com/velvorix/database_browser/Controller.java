package com.velvorix.database_browser;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.RDF_Viewer.util.TMCUtils;
import com.velvorix.rdf_psf_lite.DatabaseTable;
import com.velvorix.rdf_psf_lite.ForeignKey;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectTransitLink;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/** The database-browser's controller */
public class Controller implements Plugin {
	RDFViewerComponent mainComponent;
	private Model model;
	RecordTablePanel recordTablePanel;
	private JScrollPane configScrollPane;
	private String name;
	private List<ChangeListener> changeListeners;
	JTextField searchByIdField;
    JComboBox objectTypesComboBox;
    NameProvider nameProvider;

	public Logger logger;

	public void init1(String name, Element config, Properties userSessionState) throws Exception {
		this.name = name;
		// This must run before init2, which relies on the name and the listener list set here.
		changeListeners = new ArrayList<ChangeListener>();

		logger = Logger.getLogger(this.getClass());
		logger.setLevel(Level.ALL);
	}

	public void init2(RDFViewerComponent mainComponent) throws Exception {
		this.mainComponent = mainComponent;
		model = new Model(this);

		recordTablePanel = new RecordTablePanel(this, model);
		configScrollPane = new JScrollPane(recordTablePanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// This is the same name that is later passed to pluginWindowShow.
		configScrollPane.setName(name);

		// registers the plugin with the main viewer component. The viewer
		// component will display the specified "JComponent" (configScrollPane),
		// using a tab with title "RDF Content".
		mainComponent.pluginWindowRegister(configScrollPane, "RDF Content");

		// init the map renderer
		new MapRenderer(mainComponent, model);

		// Activate the search by ID field in the navigation toolbar
		final boolean ldmFlag = mainComponent.getMap().getDbIsLdm();
		searchByIdField = new JTextField("Search PVID");
		searchByIdField.setToolTipText("Enter PVID to search");
		searchByIdField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String id = searchByIdField.getText().trim();
					// ldmFlag is read once at init. Both the item list and the table mapping
					// depend on it.
					if(ldmFlag){
						// These indexes must match the order of the LDM item array given to the
						// combo box below. The combo box is read only when the action fires, by
						// which time it exists.
						switch (objectTypesComboBox.getSelectedIndex()) {
						case 0: // Link
							// The raw text is appended as the value in the "COLUMN=value" key
							// string that switchToTable expects.
							switchToTable("LDM_LINK", "LINK_ID=" + id, true);
							break;
						
						case 1: // POI
							switchToTable("LDM_POI", "LDM_POI_ID=" + id, true);
							break;
						case 2: // City center POI
							switchToTable("LDM_CITY_CENTER", "LDM_CITY_POI_ID=" + id, true);
							break;
						case 3: //Carto Area
							switchToTable("LDM_AREA", "LDM_CARTO_ID=" + id, true);
							break;
						case 4: //Building
							switchToTable("LDM_BUILDING", "LDM_CARTO_ID=" + id, true);
							break;
						default:
							throw new Exception("Unknown search object type "
									+ objectTypesComboBox.getSelectedItem());
						}
						redraw();
					}else{
						
					
					
					
					// These indexes must match the order of the non-LDM item array given to the
					// combo box below.
					switch (objectTypesComboBox.getSelectedIndex()) {
					case 0: // Link
						switchToTable("RDF_LINK", "LINK_ID=" + id, true);
						break;
					case 1: // POI
						switchToTable("RDF_POI", "POI_ID=" + id, true);
						break;
					case 2: // Condition
						switchToTable("RDF_CONDITION", "CONDITION_ID=" + id, true);
						break;
					case 3: // Carto/3D area
						switchToTable("RDF_CARTO", "CARTO_ID=" + id, true);
						break;
					case 4: // Admin place
						switchToTable("RDF_ADMIN_PLACE", "ADMIN_PLACE_ID=" + id, true);
						break;
					case 5: // TMC code
						String[] tmc = TMCUtils.splitTMCString(id);
						// splitTMCString must yield four parts here. They are joined with ";" into
						// one multi-column key.
						switchToTable("RDF_LINK_TMC", "EBU_COUNTRY_CODE=" + tmc[0] + ";" + "LOCATION_TABLE_NR="
								+ tmc[1] + ";" + "TMC_PATH_DIRECTION=" + tmc[2] + ";" + "LOCATION_CODE=" + tmc[3],
								true);
						break;
					default:
						throw new Exception("Unknown search object type " + objectTypesComboBox.getSelectedItem());
					}
					redraw();
					} 
				} catch (Exception ex) {
					String msg = "Error from ID search";
					logger.error(msg, ex);
					showMessageBox(msg, ex);
				}
			}
		});
		searchByIdField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent evt) {
				// The hint text doubles as placeholder text. It is cleared on focus and restored
				// when the field is left empty.
				if (searchByIdField.getText().equals("Search PVID"))
					searchByIdField.setText("");
			}

			public void focusLost(FocusEvent evt) {
				if (searchByIdField.getText().equals(""))
					searchByIdField.setText("Search PVID");
			}
		});
		mainComponent.addNavBarComponent(searchByIdField);
		if(ldmFlag){
			String[] LDMObjTypes = {"Link", "POI", "City Center POI", "Carto Area", "Building"};
			objectTypesComboBox = new JComboBox(LDMObjTypes);
			
		}else{
			String[] objTypes = { "Link", "POI", "Condition", "Carto Area", "Admin Place", "TMC Code" };
			objectTypesComboBox = new JComboBox(objTypes);
		}
				
		mainComponent.addNavBarComponent(objectTypesComboBox);

		// Add the right click menu options to select RDF objects
		addRdfRightClickComponents();

		// init the name provider
		nameProvider = new NameProvider(mainComponent, logger);
	}

	/**
	 * Select options to the right click pop-up menu.
	 */
	private void addRdfRightClickComponents() {
		// Select options to the right click pop-up menu.
		mainComponent.getRightClickPopupMenu().addSeparator();

		// Menu item "Select Link"
		JMenuItem menuItem = new JMenuItem("Select Link");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The coordinates are those of the latest right-click, read when the item is
					// chosen.
					model.selectLink(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting link", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		// Menu item "Select Carto Area"
		menuItem = new JMenuItem("Select Carto Area");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.selectArea(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting area", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);
		
		// Menu item "Select Building Footprint"
		menuItem = new JMenuItem("Select Building Footprint");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.selectBuildingFootprint(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting Building Footprint", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		// Menu item "Select POI"
		menuItem = new JMenuItem("Select POI");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.selectPoi(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting POI", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);
		
		// Menu item "Select City POI"
		menuItem = new JMenuItem("Select City POI");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.selectCityPoi(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting City POI", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		// Menu item "Select Node"
		menuItem = new JMenuItem("Select Node");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.selectNode(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting node", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);
		// Menu item "Select Point Address"
		menuItem = new JMenuItem("Select Point Address");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.selectPointAddress(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting Point Address", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		mainComponent.getRightClickPopupMenu().addSeparator();

		// Menu item "Link Length"
		menuItem = new JMenuItem("Link Length");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.calculateSelectedLinkLength(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting Link", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);
		
		// Menu item "Calculate Carto area"
		menuItem = new JMenuItem("Calculate Carto area...");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.calculateSelectedAreaSize(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting area", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		// Menu item "Calculate Building Footprint area "
		menuItem = new JMenuItem("Calculate Building Footprint area...");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.calculateBuildingFootprintAreaSize(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error calculate Building Footprint area", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		mainComponent.getRightClickPopupMenu().addSeparator();

		// Menu item "Link Left Admin"
		menuItem = new JMenuItem("Link Left Admin");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Passing false selects the left side of the link, and passing true selects
					// the right side.
					model.showAdmin(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY(), false);
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error showing address", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		// Menu item "Link Right Admin"
		menuItem = new JMenuItem("Link Right Admin");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.showAdmin(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY(), true);
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error showing address", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		// Menu item "Link's Zones"
		menuItem = new JMenuItem("Link's Zones");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.selectZone(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting zones", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);

		// Menu item "Link's Conditions"
		menuItem = new JMenuItem("Link's Conditions");
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					model.selectCondition(mainComponent, mainComponent.getRightClickPopupMenuX(),
							mainComponent.getRightClickPopupMenuY());
				} catch (Exception ex) {
					mainComponent.showErrorMessageBox("Error selecting conditions", ex);
				}
			}
		});
		mainComponent.getRightClickPopupMenu().add(menuItem);
	}

	/** redraw the map */
	public void redraw() {
		mainComponent.getMapComponent().repaint();
	}

	/**
	 * Switch view to the specified table and focus on the record(s) specified
	 * by keyValues.
	 * 
	 * @param modifyHistory
	 *            If true, modifies the browser history, so the back and forward
	 *            buttons will step through this history.
	 * @param obj
	 *            Map object clicked by user. Its details are logged.
	 */
	public void switchToTable(String referencedTable, String keyValues, boolean modifyHistory, MapDisplayObject obj)
			throws Exception {
		switchToTable(referencedTable, keyValues, modifyHistory, true, obj);
	}

	/**
	 * Switch view to the specified table and focus on the record(s) specified
	 * by keyValues.
	 * 
	 * @param modifyHistory
	 *            If true, modifies the browser history, so the back and forward
	 *            buttons will step through this history.
	 */
	public void switchToTable(String referencedTable, String keyValues, boolean modifyHistory) throws Exception {
		switchToTable(referencedTable, keyValues, modifyHistory, true);
	}

	/**
	 * Switch view to the specified table and focus on the record(s) specified
	 * by keyValues.
	 * 
	 * @param modifyHistory
	 *            If true, modifies the browser history, so the back and forward
	 *            buttons will step through this history.
	 * @param switchToBrowserPlugin
	 *            If true, switches to the database-browser plugin. Otherwise
	 *            stays with current plugin.
	 */
	public void switchToTable(String referencedTable, String keyValues, boolean modifyHistory,
			boolean switchToBrowserPlugin) throws Exception {
		switchToTable(referencedTable, keyValues, modifyHistory, switchToBrowserPlugin, null);
	}

	/**
	 * Switch view to the specified table and focus on the record(s) specified
	 * by keyValues.
	 * 
	 * @param modifyHistory
	 *            If true, modifies the browser history, so the back and forward
	 *            buttons will step through this history.
	 * @param switchToBrowserPlugin
	 *            Used for switching to the browser plugin / window. Sometimes
	 *            we want to perform the request, but stay with the current
	 *            plugin instead of switching to the browser plugin. This is can
	 *            be done by setting 'switchToBrowserPlugin' to false.
	 * @param obj
	 *            Map object clicked by user. Its details are logged.
	 */
	public void switchToTable(String referencedTable, String keyValues, boolean modifyHistory,
			boolean switchToBrowserPlugin, MapDisplayObject obj) throws Exception {
		// Names not found in the metadata throw before the panel or history is changed.
		DatabaseTable t = mainComponent.map.getDatabaseTable(referencedTable);
		if (t == null)
			throw new Exception("Error switching to table '" + referencedTable
					+ "': Table not found in database metadata");

		if (obj != null) {
			// Transit links also log their line and route IDs.
			if ( obj instanceof MapDisplayObjectTransitLink )
				logger.info(referencedTable + " " + keyValues + "\n\t" + "name: \"" + obj.name + "\"\n\t" + "Feature Type: \"" + obj.featureType.descr + "\" in layer "
					+ obj.featureType.layer.tableName + "\n\tLineID:" + ((MapDisplayObjectTransitLink)obj).m_iLineId + "\n\tRouteID:" + ((MapDisplayObjectTransitLink)obj).m_iRouteId);
			else
				logger.info(referencedTable + " " + keyValues + "\n\t" + "name: \"" + obj.name + "\"\n\t" + "Feature Type: \"" + obj.featureType.descr + "\" in layer "
					+ obj.featureType.layer.tableName);
		}
		switchToTable(t, keyValues, modifyHistory, switchToBrowserPlugin);
	}

	/**
	 * Switch view to the specified table and focus on the record(s) specified
	 * by keyValues.
	 * 
	 * @param modifyHistory
	 *            If true, modifies the browser history, so the back and forward
	 *            buttons will step through this history.
	 * @param switchToBrowserPlugin
	 *            Used for switching to the browser plugin / window. Sometimes
	 *            we want to perform the request, but stay with the current
	 *            plugin instead of switching to the browser plugin. This is can
	 *            be done by setting 'switchToBrowserPlugin' to false.
	 */
	public void switchToTable(DatabaseTable toTable, String keyValues, boolean modifyHistory,
			boolean switchToBrowserPlugin) throws Exception {
		if (toTable == null)
			throw new Exception("Error switching to table: Table not found in database metadata");

		// disable the component (so we dont't get any changes while data is
		// loaded)
		recordTablePanel.setEnabled(false);
		recordTablePanel.setEditable(false);

		// switch view to the database-browser
		if (switchToBrowserPlugin)
			mainComponent.pluginWindowShow(name);

		redraw();

		// The model calls back into renderResultRecords with the loaded rows, and that call
		// enables the panel again.
		model.switchToTable(toTable, keyValues, switchToBrowserPlugin);

		// add the table and keys to the browser history
		if (modifyHistory) {
			// The position is advanced first, so the new entry goes directly after the current
			// one. For example, with [A,B,C] at position 1, a switch to D gives [A,B,D,C], and the
			// loop below trims that to [A,B,D]. The list index historyPos+1 must not exceed the
			// history size.
			model.history.add(++model.historyPos, new HistoryEntry(toTable, keyValues));

			// remove the history entries after current 'history pos'. So we
			// can't go forward from a node that isn't part of current history!
			while (model.history.size() > model.historyPos + 1) // while not
																// last
				model.history.remove(model.history.size() - 1);
		}
	}

	/**
	 * Search for name data and update the GUI.<br>
	 * This method is called by the model to update the GUI after it has loaded
	 * data from the database.
	 */
	protected void renderResultRecords(DatabaseTable toTable, String keyValues, List<Record> result,
			boolean switchToBrowserPlugin) throws Exception {
		// Name lookup runs only for results of up to three records. Larger results are shown
		// without names.
		if (result.size() < 4) {
			nameProvider.findNameForFeature(result);
		} else {
			logger.warn("\nSkipping name lookup, because result contains more than 3 records\n");
		}

		// display the result
		recordTablePanel.setRecordTables(toTable, keyValues, result);
		if (switchToBrowserPlugin)
			mainComponent.pluginWindowShow(name);

		// notify listeners about change
		for (ChangeListener l : changeListeners)
			l.changed();

		// enable the component
		recordTablePanel.setEnabled(true);
		recordTablePanel.setEditable(true);
	}

	/**
	 * Switch view to a referred table (specified by table column) and focus on
	 * the record(s) specified by keyValues.
	 * 
	 * @param referredTable
	 *            Name of the table referred to by an outgoing foreign key of
	 *            the current table.
	 * @param referingAttrs
	 *            The names of the foreign key columns in the current table.
	 * @param record
	 *            The attributes of clicked record who has foreign key.
	 */
	public void switchToReferredTable(DatabaseTable currentTable, String referredTable, String[] referingAttrs,
			Record record) throws Exception {
		// find foreign key
		ForeignKey fk = null;
		// The first outgoing key wins. It must target the named table and have the same columns in
		// the same order, compared without regard to case.
		for (int i = 0; i < currentTable.outgoingForeignKeys.size() && fk == null; i++) {
			ForeignKey f = currentTable.outgoingForeignKeys.get(i);
			if (referredTable.equalsIgnoreCase(f.targetTable.tableName)) {
				boolean allFit = f.fKeyColumns.length == referingAttrs.length;
				for (int a = 0; a < f.fKeyColumns.length && allFit; a++) {
					if ( ! referingAttrs[a].equalsIgnoreCase(f.fKeyColumns[a].name))
						allFit = false;
				}
				if (allFit)
					fk = f;
			}
		}
		if (fk == null)
			throw new Exception("Couldn't find foreign key to " + referredTable);

		// build key(s)
		StringBuffer nameVals = new StringBuffer();
		// For each foreign key column found in the record, this emits the target key column with
		// the record's value. For example, "LINK_ID=123;SIDE=1". Columns missing from the record
		// are skipped, and if none match, the key string is empty.
		for (int i = 0; i < fk.keyColumns.length; i++) {
			for (int j = 0; j < record.attributes.size(); j++) {
				if (!record.attributes.get(j).name.equalsIgnoreCase(fk.fKeyColumns[i].name))
					continue;

				if (nameVals.length() > 0)
					nameVals.append(";");
				nameVals.append(fk.keyColumns[i].name + "=" + record.attributes.get(j).value);
				break;
			}
		}

		// switch to target-table
		switchToTable(fk.targetTable, nameVals.toString(), true, true);
	}
	
	
	/**
	 * Switch view to a referring table and focus on
	 * the record(s) specified by keyValues.
	 * 
	 * @param referingTable
	 *            Name of the table that refers to the current table by an
	 *            incoming foreign key.
	 * @param referingAttrs
	 *            The names of the foreign key columns in the referring table.
	 * @param record
	 *            The attributes of clicked record.
	 */
	public void switchToReferingTable(DatabaseTable currentTable, String referingTable, String[] referingAttrs,
			Record record) throws Exception {
		// find foreign key
		ForeignKey fk = null;
		// The first incoming key wins. It must come from the named table and have the same foreign
		// key columns in the same order, compared without regard to case.
		for (int i = 0; i < currentTable.incomingForeignKeys.size() && fk == null; i++) {
			ForeignKey f = currentTable.incomingForeignKeys.get(i);
			if (referingTable.equalsIgnoreCase(f.sourceTable.tableName)) {
				boolean allFit = f.fKeyColumns.length == referingAttrs.length;
				for (int a = 0; a < f.fKeyColumns.length && allFit; a++) {
					if ( ! referingAttrs[a].equalsIgnoreCase(f.fKeyColumns[a].name))
						allFit = false;
				}
				if (allFit)
					fk = f;
			}
		}
		if (fk == null)
			throw new Exception("Couldn't find foreign key to " + referingTable);

		// build key(s)
		StringBuffer nameVals = new StringBuffer();
		// This reverses the mapping used for referred tables. The record's key column values are
		// emitted under the source table's foreign key column names.
		for (int i = 0; i < fk.fKeyColumns.length; i++) {
			for (int j = 0; j < record.attributes.size(); j++) {
				if (!record.attributes.get(j).name.equalsIgnoreCase(fk.keyColumns[i].name))
					continue;

				if (nameVals.length() > 0)
					nameVals.append(";");
				nameVals.append(fk.fKeyColumns[i].name + "=" + record.attributes.get(j).value);
				break;
			}
		}

		// switch to source-table
		switchToTable(fk.sourceTable, nameVals.toString(), true, true);
	}

	public void shutdown() {
		// no shutdown actions required
	}

	/** returns the currently selected database table */
	public String getTableName() {
		return model.getTableName();
	}

	/** switches to the previous browser history item */
	public void switchToTableBack() throws Exception {
		if ((model.historyPos > 0) && (model.history.size() > 0)) {
			model.historyPos--;
			// The position is moved before the switch and history is left unmodified. If the
			// switch throws, the position still stays moved.
			switchToTable(model.history.get(model.historyPos).table.tableName,
					model.history.get(model.historyPos).keyValues, false);
		}
	}

	/** switches to the next browser history item */
	public void switchToTableForward() throws Exception {
		// This also fails when the history is empty, because size()-1 is then -1.
		if (model.historyPos < model.history.size() - 1) {
			model.historyPos++;
			switchToTable(model.history.get(model.historyPos).table.tableName,
					model.history.get(model.historyPos).keyValues, false);
		}
	}

	public void registerChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	/** shows a popup window with a error message */
	public void showMessageBox(String text, Throwable ex) {
		mainComponent.showErrorMessageBox(text, ex);
	}

	/** show or hide the render result */
	public void drawResult(boolean on) {
		// This only changes a flag read during painting, so a repaint is needed to show the
		// change.
		model.drawResult = on;
		redraw();
	}

	public int getStroke() {
		return model.strokeWidth;
	}

	public void setStroke(int stroke) {
		// The stroke and its width are kept in step, so getStroke reports the width of the stroke
		// in use.
		model.stroke = new BasicStroke(stroke);
		model.strokeWidth = stroke;
		redraw();
	}

	public Color getColor() {
		return model.color;
	}

	/** sets the result color from a hex "RRGGBBAA" string */
	public void setColor(String rgba) {
		// Parsed as a long because eight hex digits can exceed the int range. For example,
		// "FF000080" gives r=255, g=0, b=0, a=128. Shorter strings fill from the right, so "FF"
		// gives opaque black. Red is not masked, so more than eight digits makes r exceed 255 and
		// Color throws. Non-hex text throws NumberFormatException.
		long c = Long.parseLong(rgba, 16);
		int r = (int) (c >> 24);
		int g = (int) ((c >> 16) & 0xff);
		int b = (int) ((c >> 8) & 0xff);
		int a = (int) (c & 0xff);
		model.color = new Color(r, g, b, a);
		redraw();
	}

	public String[] getAdminHierarchy(int linkId, boolean rightSide, int lat, int lon, String roadName) throws Exception {
		return model.getAdminHierarchy(linkId, rightSide, lat, lon, roadName);
	}

}
