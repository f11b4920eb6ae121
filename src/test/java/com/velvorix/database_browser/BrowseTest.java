/*
 * Tests the plug-in's record browsing on the sample map by driving its Swing components as a user
 * would. Each step types into fields or presses buttons on the event thread through click, then
 * blocks in result(). result() takes one permit from the semaphore that the controller's change
 * listener releases, and reads back the "From" and "where" fields. records() collects the Record
 * behind each AttributeTablePanel in recordsPanel. Messages are read by polling for a showing
 * JDialog, whose text is taken and which is then disposed. Drawing is checked by painting the map
 * into an image and counting pixels of one colour.
 */
package com.velvorix.database_browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class BrowseTest extends PluginTest {

	@Test
	public void startShowsTabToolBarAndRightClickMenu() {
		JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, controller.recordTablePanel);
		assertEquals("RDF Content", tabs.getTitleAt(0));
		assertNotNull(SwingUtilities.getAncestorOfClass(JToolBar.class, controller.searchByIdField));
		assertEquals("TMC Code", controller.objectTypesComboBox.getItemAt(5));
		// text() walks the menu recursively and appends each label or button text with a newline,
		// so menu items come out one per line in menu order.
		assertEquals("Select Link\nSelect Carto Area\nSelect Building Footprint\nSelect POI\nSelect City POI\nSelect Node\n"
				+ "Select Point Address\nLink Length\nCalculate Carto area...\nCalculate Building Footprint area...\n"
				+ "Link Left Admin\nLink Right Admin\nLink's Zones\nLink's Conditions\n", text(viewer.getRightClickPopupMenu()));
	}

	@Test
	public void browseShowsRecordsWithDescriptionsDrawsThemAndMovesTheMap() throws Exception {
		assertEquals("RDF_NAV_LINK LINK_ID=101", show("RDF_NAV_LINK", "LINK_ID=101"));
		assertEquals("Connecting road", records().get(0).attributes.get(1).valueDesc);
		// (204, 0, 255) is the default highlight colour: the "Color RGBA" field reads CC00FFFF,
		// which is CC=204, 00=0, FF=255 with an opaque alpha.
		assertTrue(pixels(new Color(204, 0, 255)) > 0);
		WgsRectangle v = viewer.getMapComponent().getCurrentMapRectangle();
		// A 1e-9 tolerance holds because the view is re-centred on the record, which keeps the
		// view's size and only moves its centre.
		assertEquals(8.681, (v.left + v.right) / 2, 1e-9);
		assertEquals(50.11, (v.bottom + v.top) / 2, 1e-9);
	}

	@Test
	public void keysSelectByColumnsListsNullAndQuotedText() throws Exception {
		// Several key columns are joined with ';', and all of them must match, so only one zone
		// row is left.
		show("RDF_LINK_ZONE", "LINK_ID=101;ZONE_ID=402");
		assertEquals(1, records().size());
		// A parenthesised, comma-separated list selects every listed value, here two POIs.
		show("RDF_POI", "POI_ID=(501,502)");
		assertEquals(2, records().size());
		show("RDF_CONDITION", "NAV_STRAND_ID=(NULL)");
		assertEquals("452", records().get(0).attributes.get(0).value);
		// The text value B is typed without quotes and still matches both links that have it.
		show("RDF_NAV_LINK", "TRAVEL_DIRECTION=B");
		assertEquals(2, records().size());
	}

	@Test
	public void badKeyUnknownTableAndRecordLimitAreReported() throws Exception {
		controller.recordTablePanel.tableNameField.setText("RDF_LINK");
		controller.recordTablePanel.keyValuesField.setText("LINK_ID 101");
		click(() -> button(controller.recordTablePanel, "Go").doClick());
		assertTrue(dialogText().contains("no equal sign found"));
		controller.recordTablePanel.tableNameField.setText("RDF_NOTHING");
		click(() -> button(controller.recordTablePanel, "Go").doClick());
		assertTrue(dialogText().contains("Table not found in database metadata"));

		JTextField max = (JTextField) field("Max. Records shown");
		max.setText("1");
		// postActionEvent fires the field's action listeners as Enter would, which applies the new
		// limit before the next search.
		max.postActionEvent();
		controller.recordTablePanel.tableNameField.setText("RDF_POI");
		controller.recordTablePanel.keyValuesField.setText("POI_ID=(501,502)");
		click(() -> button(controller.recordTablePanel, "Go").doClick());
		// The limit message appears before the result arrives, so the dialog is closed first and
		// result() then consumes the permit.
		assertTrue(dialogText().contains("shows only the first 1 result records"));
		result();
		assertEquals(1, records().size());
	}

	@Test
	public void historyStepsBackAndForwardAndForgetsWhatWasAhead() throws Exception {
		show("RDF_NODE", "NODE_ID=1001");
		show("RDF_NODE", "NODE_ID=1002");
		click(() -> button(controller.recordTablePanel, "<").doClick());
		assertEquals("RDF_NODE NODE_ID=1001", result());
		click(() -> button(controller.recordTablePanel, ">").doClick());
		assertEquals("RDF_NODE NODE_ID=1002", result());
		click(() -> button(controller.recordTablePanel, "<").doClick());
		result();
		// Showing a new record after stepping back drops 1002, which was ahead, so ">" finds
		// nothing to go to.
		show("RDF_NODE", "NODE_ID=1003");
		click(() -> button(controller.recordTablePanel, ">").doClick());
		// No change is fired, so no permit arrives within one second.
		assertFalse(results.tryAcquire(1, TimeUnit.SECONDS));
		click(() -> button(controller.recordTablePanel, "<").doClick());
		assertEquals("RDF_NODE NODE_ID=1001", result());
	}

	@Test
	public void followReferenceAndBack() throws Exception {
		show("RDF_LINK", "LINK_ID=101");
		AttributeTablePanel record = (AttributeTablePanel) controller.recordTablePanel.recordsPanel.getComponent(0);
		// Setting the selected item fires the selector's listener, which follows the "[column] ->
		// table" reference.
		click(() -> record.refSelector.setSelectedItem("[NONREF_NODE_ID] -> RDF_NODE"));
		assertEquals("RDF_NODE NODE_ID=1002", result());
		AttributeTablePanel node = (AttributeTablePanel) controller.recordTablePanel.recordsPanel.getComponent(0);
		// Referers are listed as "table [column]", and following one selects the rows whose column
		// equals this node's ID, here link 102.
		click(() -> node.refererSelector.setSelectedItem("RDF_LINK [REF_NODE_ID]"));
		assertEquals("RDF_LINK REF_NODE_ID=1002", result());
		assertEquals("102", records().get(0).attributes.get(0).value);
	}

	@Test
	public void searchById() throws Exception {
		// Index i of ids is also the combo index: link, POI, condition, carto, admin place, then
		// TMC code.
		String[] ids = { "101", "501", "451", "301", "19", "D01+12345" };
		String[] shown = { "RDF_LINK LINK_ID=101", "RDF_POI POI_ID=501", "RDF_CONDITION CONDITION_ID=451", "RDF_CARTO CARTO_ID=301",
				"RDF_ADMIN_PLACE ADMIN_PLACE_ID=19", "RDF_LINK_TMC EBU_COUNTRY_CODE=D;LOCATION_TABLE_NR=01;TMC_PATH_DIRECTION=+;LOCATION_CODE=12345" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], search(i, ids[i]));
		assertEquals(1, records().size());
	}

	@Test
	public void searchByIdOnLdm() throws Exception {
		// Disposes the windows opened on the sample map, so that only the LDM database's window
		// stays open.
		close();
		start("stubs/sample-ldm.sql");
		String[] ids = { "101", "501", "601", "301", "351" };
		String[] shown = { "LDM_LINK LINK_ID=101", "LDM_POI LDM_POI_ID=501", "LDM_CITY_CENTER LDM_CITY_POI_ID=601",
				"LDM_AREA LDM_CARTO_ID=301", "LDM_BUILDING LDM_CARTO_ID=351" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], search(i, ids[i]));
			assertEquals(1, records().size());
		}
	}

	/**
	 * Sets the combo box and the field off the event thread, and fires the search on the event
	 * thread.
	 */
	private String search(int objectType, String id) throws Exception {
		controller.objectTypesComboBox.setSelectedIndex(objectType);
		controller.searchByIdField.setText(id);
		click(controller.searchByIdField::postActionEvent);
		return result();
	}

	@Test
	public void namesAreLoggedForAtMostThreeRecords() throws Exception {
		// StringBuffer is synchronized, so the test thread can read the log while the appender is
		// writing to it.
		StringBuffer log = new StringBuffer();
		controller.logger.addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				log.append(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// Four records are more than three, so the name lookup is skipped for this search and
		// Admin (11) must not be logged.
		show("RDF_ADMIN_PLACE", "ADMIN_PLACE_ID=(11,12,13,18)");
		show("RDF_ZONE", "ZONE_ID=402");
		show("RDF_CARTO", "CARTO_ID=301");
		show("RDF_BUILDING", "BUILDING_ID=351");
		show("RDF_CITY_POI", "POI_ID=601");
		show("RDF_POI", "POI_ID=501");
		// Polls for the last expected name for at most 100 × 50 ms = 5 s before it checks all the
		// names.
		for (int i = 0; i < 100 && log.indexOf("Cafe am Fluss") < 0; i++)
			Thread.sleep(50);
		// The whole log is passed as the message, so a failure shows what was logged.
		assertTrue(log.toString(), log.indexOf("Skipping name lookup") >= 0);
		for (String name : new String[] { "Zone (402):\n\tFussgaengerzone", "Admin (18):\n\tFrankfurt am Main",
				"Carto (301):\n\tAnlagenpark", "Building (351):\n\tMesseturm", "(POI_ID 601):\n\tFrankfurt am Main",
				"POI Names (501):\n\tCafe am Fluss" })
			assertTrue(log.toString(), log.indexOf(name) >= 0);
		assertFalse(log.toString(), log.indexOf("Admin (11)") >= 0);
	}

	@Test
	public void displaySettingsChangeWhatIsDrawn() throws Exception {
		show("RDF_LINK", "LINK_ID=101");
		int thin = pixels(new Color(204, 0, 255));
		JTextField stroke = (JTextField) field("Stroke");
		stroke.setText("6");
		stroke.postActionEvent();
		// A 6-pixel stroke covers more than twice the pixels that the default stroke covers.
		assertTrue(pixels(new Color(204, 0, 255)) > 2 * thin);
		JTextField color = (JTextField) field("Color RGBA");
		assertEquals("CC00FFFF", color.getText().trim());
		color.setText("00FF00FF");
		color.postActionEvent();
		// After the colour becomes 00FF00FF (Color.GREEN), no pixel keeps the old colour.
		assertEquals(0, pixels(new Color(204, 0, 255)));
		assertTrue(pixels(Color.GREEN) > 0);
		JCheckBox draw = (JCheckBox) field("Draw");
		draw.doClick();
		assertEquals(0, pixels(Color.GREEN));
	}

	@Test
	public void callsForOtherPlugins() throws Exception {
		JPanel other = new JPanel();
		other.setName("Other");
		viewer.pluginWindowRegister(other, "Other");
		viewer.pluginWindowShow("Other");
		// The four-argument call with false leaves "Other" selected, while the three-argument call
		// below brings "RDF Content" forward.
		controller.switchToTable("RDF_NODE", "NODE_ID=1001", true, false);
		result();
		assertEquals("RDF_NODE", controller.getTableName());
		JTabbedPane tabs = (JTabbedPane) other.getParent();
		assertEquals(other, tabs.getSelectedComponent());
		controller.switchToTable("RDF_NODE", "NODE_ID=1002", true);
		result();
		assertEquals("RDF Content", tabs.getTitleAt(tabs.getSelectedIndex()));
		controller.shutdown();
	}

	/** the component after the label */
	private Component field(String label) {
		Component l = find(controller.recordTablePanel, c -> c instanceof JLabel && label.equals(((JLabel) c).getText()));
		// Returns the label's next sibling in the same container; it fails if the label is missing
		// or is its parent's last child.
		return l.getParent().getComponent(Arrays.asList(l.getParent().getComponents()).indexOf(l) + 1);
	}

	/** the pixels of this colour on the map */
	private int pixels(Color color) {
		Component map = viewer.getMapComponent();
		// The map is painted onto a white background, and getRGB of a TYPE_INT_RGB image is always
		// opaque. So only fully opaque pixels match Color.getRGB(), and blended edge pixels are
		// not counted.
		BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
		map.paint(image.createGraphics());
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (image.getRGB(x, y) == color.getRGB())
					n++;
		return n;
	}
}
