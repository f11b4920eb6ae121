/*
 * Builds the browser panel. It has a navigation row with back, table name and Go, a row with
 * forward and the key/where text, and a row of drawing settings. The record list sits below, with
 * one AttributeTablePanel per record. Go, or Enter in the key field, passes both texts to
 * controller.switchToTable. Errors are logged and shown in a message box. The controller later
 * calls setRecordTables to fill in the fields and records, and setEditable to turn input on or
 * off.
 */
package com.velvorix.database_browser;

import com.velvorix.rdf_psf_lite.DatabaseTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class RecordTablePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	Controller controller;
	Model model;
	JPanel recordsPanel;

	JTextField tableNameField;
	JTextField keyValuesField;
	private JPanel contentPanel;

	public RecordTablePanel(Controller controller, Model model) {
		this.controller = controller;
		this.model = model;
		// A GridLayout with zero rows and one column stacks any number of record panels
		// vertically.
		recordsPanel = new JPanel(new GridLayout(0,1));

		tableNameField = new JTextField("?", 20);
		keyValuesField = new JTextField("", 24);
		// keyReleased checks for Enter, so only that key starts a switch, using whatever table
		// name is currently typed.
		keyValuesField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					try {
						RecordTablePanel.this.controller.switchToTable(tableNameField.getText(),
							keyValuesField.getText(), true);
					} catch (Exception e1) {
						String message = "Error switching to table "+tableNameField.getText();
						Logger.getLogger(getClass()).error(message, e1);
						RecordTablePanel.this.controller.showMessageBox(message, e1);
					}
			}
		});


		JButton gotoTableButton = new JButton("Go");
		gotoTableButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					RecordTablePanel.this.controller.switchToTable(tableNameField.getText(), keyValuesField.getText(), true);
				} catch (Exception e1) {
					String msg = "Error switching to table "+tableNameField.getText();
					Logger.getLogger(getClass()).error(msg, e1);
					RecordTablePanel.this.controller.showMessageBox(msg, e1);	
				}
			}
		});

		// Back and forward errors are only logged, with no message box, unlike the Go path.
		JButton backButton = new JButton("<");
		backButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					RecordTablePanel.this.controller.switchToTableBack();
				} catch (Exception e1) {
					Logger.getLogger(getClass()).error(e1.getMessage(), e1);
				}
			}
		});
		
		JButton forwardButton = new JButton(">");
		forwardButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					RecordTablePanel.this.controller.switchToTableForward();
				} catch (Exception e1) {
					Logger.getLogger(getClass()).error(e1.getMessage(), e1);
				}
			}
		});
		
		JPanel tableNamePanel = new JPanel();
		tableNamePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
		tableNamePanel.add(backButton);
		tableNamePanel.add(new JLabel("From"));
		tableNamePanel.add(tableNameField);
		tableNamePanel.add(gotoTableButton);

		JPanel tableKeyPanel = new JPanel();
		tableKeyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
		tableKeyPanel.add(forwardButton);
		tableKeyPanel.add(new JLabel("where"));
		tableKeyPanel.add(keyValuesField);
		
		JPanel colorPanel = new JPanel();
		colorPanel.add(new JLabel("Draw"));
		// The checkbox starts selected, and each toggle passes its new state to the controller.
		final JCheckBox drawResultChkBox = new JCheckBox();
		drawResultChkBox.setSelected(true);
		drawResultChkBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				RecordTablePanel.this.controller.drawResult(drawResultChkBox.isSelected());
			}
		});
		colorPanel.add(drawResultChkBox);

		colorPanel.add(new JLabel("Stroke"));
		// The leading spaces only widen the field; the text is trimmed before parsing, and a
		// non-integer shows a message and leaves the stroke unchanged.
		final JTextField strokeTextField = new JTextField("  "+controller.getStroke());
		strokeTextField.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					RecordTablePanel.this.controller.setStroke(Integer.parseInt(strokeTextField.getText().trim()));
				} catch (NumberFormatException e1) {
					RecordTablePanel.this.controller.showMessageBox("Invalid stroke width", e1);
				}
			}
		});
		colorPanel.add(strokeTextField);

		colorPanel.add(new JLabel("Color RGBA"));
		// Shows the colour as RRGGBBAA. getRGB returns ARGB, multiplying by 256 shifts out the
		// alpha byte, and the alpha is added at the end. For example, 0xFF112233 times 256 gives
		// 0x11223300, and adding 0xFF gives "112233FF".
		final JTextField colorTextField = new JTextField("  "+Integer.toHexString((controller.getColor().getRGB() * 256)+controller.getColor().getAlpha()).toUpperCase());
		colorTextField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The controller parses the trimmed text, and a NumberFormatException from it
					// is reported as an invalid RRGGBBAA colour.
					RecordTablePanel.this.controller.setColor(colorTextField.getText().trim());
				} catch (NumberFormatException e1) {
					RecordTablePanel.this.controller.showMessageBox("Invalid color, RRGGBBAA expected", e1);
				}
			}
		});
		colorPanel.add(colorTextField);
		
		colorPanel.add(new JLabel("Max. Records shown"));
		final JTextField maxRecordsTextField = new JTextField(" "+model.maxDisplayedRecords);
		maxRecordsTextField.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Writes the limit straight into the shared model, not through the controller.
					RecordTablePanel.this.model.maxDisplayedRecords = Integer.parseInt(maxRecordsTextField.getText().trim());
				} catch (NumberFormatException e1) {
					RecordTablePanel.this.controller.showMessageBox("Invalid number of records", e1);
				}
			}
		});
		colorPanel.add(maxRecordsTextField);

		
		// The three control rows share one column of equal-height rows above the records.
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridLayout(0, 1));
		
		topPanel.add(tableNamePanel);
		topPanel.add(tableKeyPanel);
		topPanel.add(colorPanel);
		
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(topPanel,BorderLayout.NORTH);
		contentPanel.add(recordsPanel,BorderLayout.CENTER);
		
		add(contentPanel);		
	}

	public void setRecordTables(DatabaseTable table, String keyValues, List<Record> records) {
		
		tableNameField.setText(table.tableName);
		keyValuesField.setText(keyValues);
		
		// The old record panels are removed before the new ones are added, and validate then lays
		// out the changed panel.
		recordsPanel.removeAll();
		for (Record r : records) {
			recordsPanel.add(new AttributeTablePanel(controller,table,keyValues,r));
		}
		validate();
	}

	/**
	 * Calling setEnabled on a Swing container does not reach its children, so each record panel is
	 * disabled separately in the loop below.
	 */
	protected void setEditable(boolean editable) {
		recordsPanel.setEnabled(editable);
		tableNameField.setEditable(editable);
		tableNameField.setEnabled(editable);
		keyValuesField.setEditable(editable);
		keyValuesField.setEnabled(editable);
		contentPanel.setEnabled(editable);
		for (Component atab : recordsPanel.getComponents())
			atab.setEnabled(editable);
	}
}
