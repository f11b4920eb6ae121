package com.velvorix.database_browser;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewer;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/** Starts the plug-in as the launcher does, on the sample map, and drives it as a user would. */
abstract class PluginTest {
	Controller controller;
	RDFViewerComponent viewer;
	WgsRectangle startView;
	/**
	 * Gets one permit per change notification of the controller, and result() takes one, so each
	 * browse must be matched by exactly one result(), or a later call reads a stale permit.
	 */
	Semaphore results = new Semaphore(0);

	@Before
	public void start() throws Exception {
		start("stubs/sample-map.sql");
	}

	void start(String sqlScript) throws Exception {
		// Each open loads the script into a new in-memory database, so rows inserted by one test
		// never reach another.
		controller = RDFViewer.open(sqlScript);
		viewer = controller.mainComponent;
		// The view before any browse moves the map; rightClick converts coordinates against it.
		startView = viewer.getMapComponent().getCurrentMapRectangle();
		controller.registerChangeListener(results::release);
	}

	@After
	public void close() {
		// Also closes message boxes left open; closing the viewer shuts the plug-in down.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/** runs the action on the event thread, as a user's click does */
	void click(Runnable action) {
		// Returns at once; the outcome is awaited with result(), dialog() or popup().
		SwingUtilities.invokeLater(action);
	}

	/** types the table and key into "From" and "where", presses Go and waits for the result */
	String show(String table, String key) throws Exception {
		click(() -> {
			controller.recordTablePanel.tableNameField.setText(table);
			controller.recordTablePanel.keyValuesField.setText(key);
			button(controller.recordTablePanel, "Go").doClick();
		});
		return result();
	}

	/** waits for the next result; returns the table and key shown */
	String result() throws Exception {
		// A browse must finish within 10 seconds.
		assertTrue("no result", results.tryAcquire(10, TimeUnit.SECONDS));
		return controller.recordTablePanel.tableNameField.getText() + " " + controller.recordTablePanel.keyValuesField.getText();
	}

	List<Record> records() {
		List<Record> records = new ArrayList<Record>();
		for (Component c : controller.recordTablePanel.recordsPanel.getComponents())
			records.add(((AttributeTablePanel) c).record);
		return records;
	}

	/** waits for a dialog */
	JDialog dialog() throws Exception {
		// Polls up to 200 × 50 ms = 10 s.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
		throw new AssertionError("no dialog");
	}

	/** waits for a dialog, closes it and returns its text */
	String dialogText() throws Exception {
		JDialog d = dialog();
		String text = text(d);
		d.dispose();
		return text;
	}

	/**
	 * Depth first, one line per label or button text; menu items count as buttons.
	 */
	static String text(Container c) {
		String text = "";
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel)
				text += ((JLabel) child).getText() + "\n";
			else if (child instanceof AbstractButton)
				text += ((AbstractButton) child).getText() + "\n";
			if (child instanceof Container)
				text += text((Container) child);
		}
		return text;
	}

	/** the first component below c that fits */
	static Component find(Container c, Predicate<Component> fits) {
		for (Component child : c.getComponents()) {
			// The children of a matching component are not searched.
			Component found = fits.test(child) ? child : child instanceof Container ? find((Container) child, fits) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static AbstractButton button(Container c, String text) {
		// Matches by contains, so the first button whose text contains the given text wins, and
		// component order matters.
		return (AbstractButton) find(c, b -> b instanceof AbstractButton && ((AbstractButton) b).getText().contains(text));
	}

	/** waits for a popup menu; returns its items' texts */
	String popup() throws Exception {
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows()) {
				JPopupMenu p = popup(w);
				if (p != null)
					return text(p);
			}
		throw new AssertionError("no popup menu");
	}

	static JPopupMenu popup(Container c) {
		return (JPopupMenu) find(c, p -> p instanceof JPopupMenu && p.isShowing());
	}

	/** clicks the item of the popup menu shown, which closes it */
	void choose(String item) throws Exception {
		popup();
		for (Window w : Window.getWindows()) {
			JPopupMenu p = popup(w);
			if (p != null) {
				JMenuItem menuItem = (JMenuItem) button(p, item);
				// Hides the menu and clicks the item later on the event thread.
				p.setVisible(false);
				click(menuItem::doClick);
				return;
			}
		}
		fail("no popup menu");
	}

	/** right-clicks the map at lon/lat, with the sample map in view, and chooses the item of the right-click menu */
	void rightClick(double lon, double lat, String item) throws Exception {
		MapComponent map = viewer.getMapComponent();
		WgsRectangle v = startView;
		// Resets the view so that the pixel arithmetic below matches startView even after a browse
		// moved the map.
		map.setMapRectangle(v.left, v.right, v.bottom, v.top);
		// The x fraction of the view's width; lon at the view's centre gives x = width / 2.
		int x = (int) Math.round((lon - v.left) / (v.right - v.left) * map.getWidth());
		// Pixel y grows downwards, so it is counted from the top edge.
		int y = (int) Math.round((v.top - lat) / (v.top - v.bottom) * map.getHeight());
		// invokeAndWait makes sure the menu is shown before choose looks for it; the event is a
		// right-button press that triggers the popup.
		SwingUtilities.invokeAndWait(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED,
				System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3)));
		choose(item);
	}
}
