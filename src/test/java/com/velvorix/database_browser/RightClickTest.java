/*
 * Tests each item of the map's right-click menu on the sample map. rightClick resets the view to
 * the start view, turns lon/lat into pixels and sends a right-button press that shows the menu,
 * then chooses the item. When several objects fit, a second popup lists them, and choose picks one
 * by a part of its text. Results are read through result(), and "No ... found" messages through
 * dialogText(). sql() adds rows to the live H2 database before the click, to build cases that the
 * sample lacks.
 */
package com.velvorix.database_browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;

import org.junit.Test;

/** The right-click menu's items on the sample map: LAT/LON there are in 1/100000 degree. */
public class RightClickTest extends PluginTest {

	@Test
	public void selectLink() throws Exception {
		// The pixel is x = round((lon − left) / (right − left) × width). For a view 0.005° wide
		// and 700 px wide, 0.002° east of its left edge gives x = 280.
		rightClick(8.6810, 50.1100, "Select Link");
		assertEquals("RDF_NAV_LINK LINK_ID=101", result());
		rightClick(8.6820, 50.1100, "Select Link"); // the node where links 101 and 102 meet
		assertEquals("Road Mainzer Landstrasse\nRoad Taunusanlage\n", popup());
		choose("Taunusanlage");
		assertEquals("RDF_NAV_LINK LINK_ID=102", result());
		// A carto line's link is shown as its RDF_CARTO_LINK row, keyed by both the link and the
		// carto ID.
		rightClick(8.6810, 50.1092, "Select Link");
		assertEquals("RDF_CARTO_LINK LINK_ID=201;CARTO_ID=303", result());
		rightClick(8.68035, 50.1110, "Select Link"); // the park's outline
		assertEquals("RDF_CARTO_FACE CARTO_ID=301;FACE_ID=311", result());
		rightClick(8.6800, 50.1120, "Select Link");
		assertTrue(dialogText().contains("No link found"));
	}

	@Test
	public void selectCartoAreaAndBuildingFootprint() throws Exception {
		rightClick(8.6805, 50.1107, "Select Carto Area");
		assertEquals("RDF_CARTO_FACE CARTO_ID=301;FACE_ID=311", result());
		rightClick(8.68105, 50.11125, "Select Carto Area"); // where the park and the woodland overlap
		assertEquals("Park Anlagenpark\nWoodland Stadtwald\n", popup());
		choose("Woodland");
		assertEquals("RDF_CARTO_FACE CARTO_ID=302;FACE_ID=312", result());
		rightClick(8.6830, 50.1095, "Select Carto Area");
		assertTrue(dialogText().contains("No area found"));
		rightClick(8.6826, 50.1107, "Select Building Footprint");
		assertEquals("RDF_BUILDING BUILDING_ID=351", result());
		rightClick(8.6810, 50.1095, "Select Building Footprint");
		assertTrue(dialogText().contains("No Building Footprint found"));
	}

	@Test
	public void selectPoiLeavesOutCityPoiTypes() throws Exception {
		// Coordinates are divided by 100000, so POI 503 sits at 50.1115, 8.68251, exactly where
		// the first click lands. Still, only 501 and 502 come back.
		sql("insert into RDF_POI values (503, 4444, 5011150, 868251), (504, 9998, 5010950, 868000)");
		rightClick(8.68251, 50.1115, "Select POI");
		// The key lists all candidates in parentheses, and a popup then offers each one alone.
		assertEquals("RDF_POI POI_ID=(501,502)", result());
		assertEquals("Restaurant Cafe am Fluss\nRestaurant Pizzeria Roma\n", popup());
		choose("Pizzeria");
		assertEquals("RDF_POI POI_ID=502", result());
		rightClick(8.6800, 50.1095, "Select POI"); // only the city center POI 504
		assertTrue(dialogText().contains("No POI found"));
	}

	@Test
	public void selectCityPoiKeepsCityTypesAndAtMostTen() throws Exception {
		rightClick(8.6805, 50.1125, "Select City POI");
		assertEquals("RDF_CITY_POI POI_ID=(601)", result());
		rightClick(8.6830, 50.1095, "Select City POI");
		assertTrue(dialogText().contains("No City POI found"));
		// POI 700 sits at the click point. Rows 701–711 follow it, each 10 units (0.0001°) further
		// east.
		sql("insert into RDF_CITY_POI values (700, 5800, 18, 5011250, 868050)");
		for (int i = 1; i <= 11; i++)
			sql("insert into RDF_CITY_POI values (" + (700 + i) + ", 9709, 18, 5011250, " + (868050 + 10 * i) + ")");
		rightClick(8.6805, 50.1125, "Select City POI");
		// The ten IDs are 601 and 701–709. POI 700 is not listed, and 710 and 711 fall beyond the
		// limit of ten.
		assertEquals("RDF_CITY_POI POI_ID=(601,701,702,703,704,705,706,707,708,709)", result());
		assertEquals(10, popup().split("\n").length);
	}

	@Test
	public void selectNodeAndPointAddress() throws Exception {
		rightClick(8.6820, 50.1100, "Select Node");
		assertEquals("RDF_NODE NODE_ID=1002", result());
		rightClick(8.6814, 50.1099, "Select Point Address");
		assertEquals("RDF_ADDRESS_POINT ADDRESS_POINT_ID=702", result());
	}

	@Test
	public void linkLength() throws Exception {
		rightClick(8.6810, 50.1100, "Link Length");
		// The link is chosen from a popup, then shown, and its length comes in a dialog.
		choose("Mainzer Landstrasse");
		assertEquals("RDF_LINK LINK_ID=101", result());
		// number() extracts the captured value; the tolerance is 0.1 m.
		assertEquals(142.6, number(dialogText(), "is (\\S+) meters long"), 0.1);
		sql("insert into RDF_CARTO_LINK values (303, 102)"); // the river along link 102: a carto line
		rightClick(8.6820, 50.1110, "Link Length");
		// The new carto line is offered at this spot, and choosing it measures link 102, the link
		// it lies on.
		choose("River Main");
		assertEquals("RDF_LINK LINK_ID=102", result());
		assertEquals(222.4, number(dialogText(), "Link 102 is (\\S+) meters long"), 0.1);
	}

	@Test
	public void areaSizes() throws Exception {
		rightClick(8.6805, 50.1107, "Calculate Carto area...");
		choose("Anlagenpark");
		assertEquals("RDF_CARTO_FACE CARTO_ID=301;FACE_ID=311", result());
		// The tolerances are 2 m² here and 1 m² for the building.
		assertEquals(7928, number(dialogText(), "CartoId: 301 Area: (\\S+) m2"), 2);
		rightClick(8.6826, 50.1107, "Calculate Building Footprint area...");
		choose("Messeturm");
		assertEquals("RDF_BUILDING BUILDING_ID=351", result());
		assertEquals(1268.5, number(dialogText(), "BuildingId: 351 Area: (\\S+) m2"), 1);
	}

	@Test
	public void linkAdminOfEachSide() throws Exception {
		rightClick(8.6814, 50.1100, "Link Right Admin");
		String right = "Link 101\nPointAddress = 14 / Haus am Main\nHouseNumber = even N 10 ... 20\nStreetName = Mainzer Landstrasse\n"
				+ "PostalCode = 60311\nBuiltup = Innenstadt\nOrder8 = Frankfurt am Main\nOrder2 = Regierungsbezirk Darmstadt\n"
				+ "Order1 = Hessen\nCountry = Deutschland\n";
		assertEquals(right, dialogText());
		// Clicking closer to the link's other end picks another point address, 10 instead of 14.
		rightClick(8.6806, 50.1100, "Link Right Admin");
		assertTrue(dialogText().contains("PointAddress = 10\n"));
		rightClick(8.6810, 50.1100, "Link Left Admin");
		JDialog left = dialog();
		assertEquals("Left Admin Hierarchy", left.getTitle());
		assertTrue(text(left).contains("PointAddress = \nHouseNumber = odd N 11 ... 21\nStreetName = Mainzer Landstrasse\n"
				+ "PostalCode = 60313\nBuiltup = \nOrder8 = Frankfurt am Main\n"));
		// Each hierarchy row's name is a button; clicking Order8 browses that admin place.
		click(button(left, "Order8")::doClick);
		assertEquals("RDF_ADMIN_PLACE ADMIN_PLACE_ID=18", result());
		// The arguments are link 101, the side that gave the right dialog, lat 50.1099 and lon
		// 8.6814 in 1/100000°. The rows come flat, three per entry, with name at 3i and value at
		// 3i+1. shown[0] is the "Link 101" header, hence i + 1.
		String[] rows = controller.getAdminHierarchy(101, true, 5010990, 868140, "Mainzer Landstrasse");
		String[] shown = right.split("\n");
		for (int i = 0; i < 9; i++)
			assertEquals(shown[i + 1], rows[3 * i] + " = " + rows[3 * i + 1]);
	}

	@Test
	public void linksZonesAndConditions() throws Exception {
		rightClick(8.6820, 50.1110, "Link's Zones");
		assertEquals("RDF_ZONE ZONE_ID=401", result());
		rightClick(8.6810, 50.1100, "Link's Zones");
		assertEquals("RESIDENTIAL Zone 401\nPEDESTRIAN Zone 402\n", popup());
		choose("PEDESTRIAN");
		assertEquals("RDF_ZONE ZONE_ID=402", result());
		rightClick(8.6820, 50.1110, "Link's Conditions");
		assertEquals("RDF_CONDITION CONDITION_ID=453", result());
		rightClick(8.6810, 50.1100, "Link's Conditions");
		assertEquals("Type 7 [Restricted Driving Manoeuvre] Condition #451 (link level)\n"
				+ "Type 11 [Lane Restriction] Condition #452 (lane level)\n", popup());
		choose("lane level");
		assertEquals("RDF_CONDITION CONDITION_ID=452", result());
		// With the carto line added, a popup appears, and choosing the river leads to zone 401,
		// the zone of link 102.
		sql("insert into RDF_CARTO_LINK values (303, 102)"); // the river along link 102: a carto line
		rightClick(8.6820, 50.1110, "Link's Zones");
		choose("River Main");
		assertEquals("RDF_ZONE ZONE_ID=401", result());
	}

	/**
	 * Runs on the test thread against the viewer's map database, before the click that should see
	 * the row.
	 */
	private void sql(String sql) throws Exception {
		viewer.map.prepareForAnyDB(sql).execute();
	}

	/**
	 * find() lets the pattern match anywhere in the dialog text, and group 1 must parse as a
	 * double.
	 */
	private static double number(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return Double.parseDouble(m.group(1));
	}
}
