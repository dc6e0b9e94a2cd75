package welroren.secsignerext;

import java.awt.Frame;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A modal dialog to choose a file to open or to save to.
 */
public class FileSelectionDialog {
	private final Frame parent;
	private final JFileChooser chooser = new JFileChooser();
	private File selectedFile;

	/**
	 * @param parent the window that the dialog belongs to, or null
	 * @param title the title of the dialog
	 * @param dialogType {@link JFileChooser#OPEN_DIALOG} (0) or {@link JFileChooser#SAVE_DIALOG} (1)
	 * @param selectionMode {@link JFileChooser#FILES_ONLY} (0), {@link JFileChooser#DIRECTORIES_ONLY} or
	 *            {@link JFileChooser#FILES_AND_DIRECTORIES}
	 * @param filter the files to show, or null for all
	 */
	public FileSelectionDialog(Frame parent, String title, int dialogType, int selectionMode, FileFilter filter) {
		this.parent = parent;
		chooser.setName("fileChooser");
		chooser.setDialogTitle(title);
		chooser.setDialogType(dialogType);
		chooser.setFileSelectionMode(selectionMode);
		if (null != filter)
			chooser.setFileFilter(filter);
	}

	/**
	 * Suggests a file: a path, or of a URL only the last segment of its path.
	 */
	public void setSelectedFileName(String fileName) {
		boolean url = fileName.matches("[A-Za-z][A-Za-z0-9+.-]+:/.*");
		chooser.setSelectedFile(new File(url ? fileName.substring(fileName.lastIndexOf('/') + 1) : fileName));
	}

	/**
	 * Shows the dialog and returns when the user has chosen a file or cancelled.
	 */
	public void showDialog() {
		// A null button text keeps the open or save type set in the constructor. Cancelling,
		// closing or an error sets selectedFile to null, even after an earlier choice.
		selectedFile = JFileChooser.APPROVE_OPTION == chooser.showDialog(parent, null) ? chooser.getSelectedFile() : null;
	}

	/**
	 * @return the chosen file, or null if the user cancelled.
	 */
	public File getSelectedFile() {
		return selectedFile;
	}
}
