/*
 * Builds a modal form from the stored preferences. It has a check box for each boolean setting,
 * each one registered in checks under its key, and two text fields for the integer settings. OK
 * runs store, which checks both numbers before writing anything. A rejected value therefore leaves
 * every setting as it was, and the dialog stays open for another try.
 */
package galrerel;

import static galrerel.preferences.PreferenceConstant.*;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import galrerel.preferences.PreferenceConstant;
import galrerel.preferences.ZapiPreferences;

/**
 * Options > Preferences...: every setting, read from the preferences when it opens. OK stores
 * them once both numbers pass the Options tab's checks; Cancel stores nothing. The constructor
 * returns when the dialog is closed.
 */
public class OptionsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * A LinkedHashMap keeps the order in which the boxes were added. Only its keys are written
	 * back by store, so a boolean setting shown without addCheck would never be saved.
	 */
	private final Map<PreferenceConstant, JCheckBox> checks = new LinkedHashMap<PreferenceConstant, JCheckBox>();
	/**
	 * Field initializers run before the constructor body, so both fields already hold the stored
	 * numbers when the form is laid out.
	 */
	private final JTextField fetchSizeField = new JTextField(Integer.toString(ZapiPreferences.getInt(ITERATOR_FETCH_SIZE)), 5);
	private final JTextField jobSizeField = new JTextField(Integer.toString(ZapiPreferences.getInt(HISTORY_SIZE)), 5);

	public OptionsDialog(JFrame frame) {
		// Passing true makes the dialog modal, so the setVisible call at the end blocks until OK
		// or Cancel calls dispose.
		super(frame, "Preferences", true);
		// With 0 rows and 1 column, every row gets the same height, however many rows are added.
		JPanel settings = new JPanel(new GridLayout(0, 1));
		settings.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addCheck(settings, ENABLE_COMMENTS, "Include comments in generated code");
		addCheck(settings, ENABLE_OPTIONALS, "Include optional elements in code generation");
		addCheck(settings, ENABLE_HIGHLIGHT, "Highlight sample text in code generation");
		addCheck(settings, ENABLE_RULE_ENGINE, "Enable rule engine in Explore");
		addCheck(settings, ENABLE_CHECK_UPDATES, "Check for updates on startup");
		addCheck(settings, FORMAT_OUTPUT, "Format XML Output");
		addCheck(settings, ENABLE_ITERATORS, "Enable iterator comprehension");
		JPanel fetchSize = new JPanel(new FlowLayout(FlowLayout.LEADING));
		fetchSize.add(new JLabel("Iterator fetch size "));
		fetchSize.add(fetchSizeField);
		settings.add(fetchSize);
		// Zero gaps let the check box text run straight into the number field, so the two read as
		// one phrase.
		JPanel jobSize = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
		// This box is placed on the inner row rather than on settings, but it is still registered
		// in checks, so store saves it like the others.
		addCheck(jobSize, HISTORY_LIMITED, "Limit my job history to ");
		jobSize.add(jobSizeField);
		settings.add(jobSize);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is disposed only after a successful store. After a rejected number
				// the error message is shown and the user's input stays in place.
				if (store())
					dispose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		add(settings, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in a text field presses OK, which runs the same checks.
		getRootPane().setDefaultButton(ok);
		pack();
		// A null frame centres the dialog on the screen.
		setLocationRelativeTo(frame);
		// This must come last, because for a modal dialog the call does not return until the
		// dialog is disposed.
		setVisible(true);
	}

	private void addCheck(JPanel panel, PreferenceConstant key, String text) {
		JCheckBox check = new JCheckBox(text, ZapiPreferences.getBoolean(key));
		checks.put(key, check);
		panel.add(check);
	}

	/**
	 * Stores nothing unless the fetch size is an integer of 0 or more and the history size one
	 * of 1 or more.
	 */
	private boolean store() {
		int iteratorFetchSize;
		int historySize;
		try {
			iteratorFetchSize = Integer.parseInt(fetchSizeField.getText());
			// A negative value takes the same path as text that does not parse. For example, "-5"
			// parses but is rejected, "abc" fails to parse, and both show the message. A value of
			// 0 passes.
			if (iteratorFetchSize < 0) throw new NumberFormatException();
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Iterator fetch size must be an integer", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		try {
			historySize = Integer.parseInt(jobSizeField.getText());
			// The smallest history size accepted is 1, so "0" shows the error.
			if (historySize < 1) throw new NumberFormatException();
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Job history size must be a positive integer.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// This is reached only after both numbers pass, so the settings are never stored half-way.
		for (Map.Entry<PreferenceConstant, JCheckBox> check : checks.entrySet())
			ZapiPreferences.putBoolean(check.getKey(), check.getValue().isSelected());
		ZapiPreferences.putInt(ITERATOR_FETCH_SIZE, iteratorFetchSize);
		ZapiPreferences.putInt(HISTORY_SIZE, historySize);
		return true;
	}
}
