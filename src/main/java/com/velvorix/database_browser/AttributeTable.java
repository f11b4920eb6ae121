/*
 * Shows a record's attributes as a read-only two-column Name/Value table. The constructor fills
 * its own model from the record once, so later changes to the record's attribute list are not
 * shown unless fillTable runs again.
 */
package com.velvorix.database_browser;

import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class AttributeTable extends JTable {

	private static final long serialVersionUID = 1L;

	private DefaultTableModel tableModel;
	private Record record;

	public AttributeTable( Controller controller, Record record){
		this.record = record;
		tableModel = new DefaultTableModel();
		tableModel.addColumn("Name");
		tableModel.addColumn("Value");
		tableModel.addTableModelListener(this);
		setPreferredScrollableViewportSize(new Dimension(100, 175));
		fillTable();
		setModel(tableModel);
	}

	public void fillTable(){
		for(int i=0; i< record.attributes.size();i++){
			NameValue nameValue = record.attributes.get(i);
			// A value with a description is shown as value plus the description in brackets, e.g.
			// value 3 with valueDesc "open" becomes "3 [open]"; a null description leaves the
			// value alone.
			Object[] objs = { nameValue.name, nameValue.value + (nameValue.valueDesc == null? "" : " ["+nameValue.valueDesc+"]") } ;
			tableModel.addRow(objs);
		}
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}
}
