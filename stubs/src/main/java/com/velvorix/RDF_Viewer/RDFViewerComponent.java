// Stand-in for the RDF Viewer host (not served by any registry): its main window, a plain JFrame that does
// what a plug-in asks of its host (a map, plug-in tabs, a tool bar, the map's right-click menu, message boxes).
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class RDFViewerComponent extends JFrame {
	private static final long serialVersionUID = 1L;

	public Map map;
	private MapComponent mapComponent;
	private JTabbedPane pluginTabs = new JTabbedPane();
	private JToolBar navBar = new JToolBar();
	private JPopupMenu rightClickPopupMenu = new JPopupMenu();
	private int rightClickX, rightClickY;

	public RDFViewerComponent(Map map) {
		super("RDF Viewer");
		this.map = map;
		mapComponent = new MapComponent(map);
		mapComponent.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showRightClickPopupMenu(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showRightClickPopupMenu(e);
			}
		});
		add(navBar, BorderLayout.NORTH);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mapComponent, pluginTabs), BorderLayout.CENTER);
		setSize(1400, 850);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	private void showRightClickPopupMenu(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		rightClickX = e.getX();
		rightClickY = e.getY();
		rightClickPopupMenu.show(mapComponent, rightClickX, rightClickY);
	}

	public Map getMap() {
		return map;
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	/** Shows a plug-in's component in a tab of its own. */
	public void pluginWindowRegister(JComponent component, String title) {
		pluginTabs.addTab(title, component);
	}

	/** Selects the tab whose component has this name. */
	public void pluginWindowShow(String name) {
		for (int i = 0; i < pluginTabs.getTabCount(); i++)
			if (name.equals(pluginTabs.getComponentAt(i).getName()))
				pluginTabs.setSelectedIndex(i);
	}

	public void addNavBarComponent(JComponent component) {
		navBar.add(component);
		navBar.revalidate();
	}

	public JPopupMenu getRightClickPopupMenu() {
		return rightClickPopupMenu;
	}

	/** x of the last right click, in the map component's pixels */
	public int getRightClickPopupMenuX() {
		return rightClickX;
	}

	/** y of the last right click, in the map component's pixels */
	public int getRightClickPopupMenuY() {
		return rightClickY;
	}

	public void showErrorMessageBox(String text, Throwable ex) {
		JOptionPane.showMessageDialog(this, ex == null ? text : text + "\n" + ex, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showInfoMessageBox(String text) {
		JOptionPane.showMessageDialog(this, text, "Info", JOptionPane.INFORMATION_MESSAGE);
	}
}
