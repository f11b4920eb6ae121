/*
 * Builds the detail view for one record: a row of two combo boxes above a scrolled attribute
 * table. One box lists foreign keys from other tables that point at this table, the other lists
 * this table's keys that point elsewhere. Picking an entry parses its own label back into a table
 * name and column names and hands them, with the current table and record, to the controller to
 * switch views. Each box starts with a placeholder entry that has no brackets.
 */
package com.velvorix.database_browser;

import com.velvorix.rdf_psf_lite.DatabaseTable;
import com.velvorix.rdf_psf_lite.ForeignKey;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

public class AttributeTablePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private JPanel tablePanel = null;
	Controller controller;
	private JPanel upPanel;
	JComboBox refSelector;
	JComboBox refererSelector;
	Record record;
	
	DatabaseTable table;

	public AttributeTablePanel(Controller controller, DatabaseTable table, 
			String keyValues, Record record) {
		
		this.controller = controller;
		this.table = table;
		this.record = record;
		
		upPanel = new JPanel();
		upPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1,1));
		
		upPanel.add(createRefererChooser());
		upPanel.add(createReferenceChooser());
		tablePanel = new JPanel(new BorderLayout());
		AttributeTable attributesTable = new AttributeTable(controller, record);
		tablePanel.add(new JScrollPane(attributesTable));
		
		setLayout(new BorderLayout());
		add(upPanel, BorderLayout.NORTH);
		add( tablePanel, BorderLayout.CENTER);
	}

	/**
	 * Labels take the form "source [c1, c2]", which the listener below depends on when it parses
	 * the selection.
	 */
	private JComboBox createRefererChooser(){
		
		List<String> refererItems = new ArrayList<String>();
		
		refererItems.add(0, "<- follow ref back");
		
		for(ForeignKey fk: table.incomingForeignKeys){
			StringBuffer ref = new StringBuffer(fk.sourceTable.tableName + " [");
			for(int i=0;i< fk.fKeyColumns.length; i++){
				if(i>0) ref.append(", ");
				ref.append(fk.fKeyColumns[i].name);
			}
			ref.append("]");
			refererItems.add(ref.toString());
			
		}
		
		refererSelector = new JComboBox(refererItems.toArray(new String[0]));
		// Up to 40 entries show in the drop-down before it scrolls.
		refererSelector.setMaximumRowCount(40);
		refererSelector.setEditable(false);
		refererSelector.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
				String tableAttrs = (String)refererSelector.getSelectedItem();
				
				// Example: "ORDERS [CUST_ID, REGION]" gives the table name "ORDERS" and the
				// columns "CUST_ID" and "REGION" once they are trimmed. The placeholder has no
				// '[', so both indexes are -1 and the substring call throws.
				int bracket1 = tableAttrs.indexOf('[');
				int bracket2 = tableAttrs.indexOf(']');
				String[] attrs = tableAttrs.substring(bracket1+1, bracket2).split(",");
				for(int a=0;a < attrs.length; a++)
					attrs[a] = attrs[a].trim();
				
				controller.switchToReferingTable(	table,  
						tableAttrs.substring(0, bracket1).trim(), 
						attrs,
						record);
				
				}catch(Exception e1){
					// A failure on a placeholder entry is expected and is not logged; any other
					// failure is logged as a warning.
					if(refererSelector.getSelectedItem().toString().indexOf("follow ref") == -1)
						Logger.getLogger(getClass()).warn("Exception raised when swichting tables", e1);
				}
			}
		});
		return refererSelector;
	}
	
	private JComboBox createReferenceChooser(){
		
		List<String> referenceItems = new ArrayList<String>();
		
		referenceItems.add(0, "follow ref ->");
		
		for(ForeignKey fk: table.outgoingForeignKeys){
			// Labels take the form "[c1,c2] -> target", the reverse of the incoming-key format.
			StringBuffer ref = new StringBuffer("[");
			for(int i=0;i< fk.fKeyColumns.length; i++){
				if(i>0) ref.append(",");
				ref.append(fk.fKeyColumns[i].name);
			}
			ref.append("] -> "+fk.targetTable.tableName);
			referenceItems.add(ref.toString());
			
		}
		
		refSelector = new JComboBox(referenceItems.toArray(new String[0]));
		refSelector.setMaximumRowCount(40);
		refSelector.setEditable(false);
		refSelector.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
					String tableAttrs = (String)refSelector.getSelectedItem();
					
					int bracket1 = tableAttrs.indexOf('[');
					int bracket2 = tableAttrs.indexOf(']');
					String[] attrs = tableAttrs.substring(bracket1+1, bracket2).split(",");
					for(int a=0;a < attrs.length; a++)
						attrs[a] = attrs[a].trim();
					
					// Skips the five characters "] -> " after the closing bracket, so "[A,B] ->
					// CUSTOMER" (bracket2 = 4) yields the substring starting at 9, "CUSTOMER".
					controller.switchToReferredTable(table,  
							tableAttrs.substring(bracket2+5).trim(), 
							attrs,
							record);
				}catch(Exception e1){
					if(refSelector.getSelectedItem().toString().indexOf("follow ref") == -1)
						Logger.getLogger(getClass()).warn("Exception raised when swichting tables", e1);
				}
			}
		});
		return refSelector;
	}
}
