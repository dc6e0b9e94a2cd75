/*
 * A wizard page for placing a visible PDF signature stamp. initComponents takes the first record
 * of format type 3 that has no position yet, gives it the context's default annotation if it lacks
 * one, and loads its document with PDFBox. The Preview shows the page chosen in the spinner and
 * lets the user drag a translucent rectangle. The drag writes x and y, which the outer class
 * shares, in PDF points with the origin at the bottom left. onNext writes that page, position and
 * size into every PDF record still unplaced.
 */
package welroren.secsignersigg;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.secsignerext.Log;

/**
 * Die Seite, auf der der Benutzer die Lage der sichtbaren PDF-Signatur waehlt: sie zeigt eine
 * Seite des Dokuments mit dem Rechteck des Stempels, das er an seinen Platz zieht; Seite und Platz
 * gehen beim Weitergehen in die PDF-Eintraege, die noch keine Lage haben.
 */
public class PdfAnnotationDialog extends BaseDialog {
	private static final long serialVersionUID = 1L;

	private final TextLabel pageLabel = new TextLabel();
	private final JSpinner pageSpinner = new JSpinner();
	private final Preview preview = new Preview();
	private PDDocument document;
	private PDFAnnotationDataItem stamp;
	/** Breite und Hoehe des Stempels und seine linke untere Ecke auf der Seite, in Punkt. */
	private float width, height, x, y;

	@Override
	public void initComponents() {
		super.initComponents();
		addHeader(getLocalizedText(10090107));
		for (SignatureRecord record : signingContext.getSignatureRecords())
			if (null == stamp && record.getSignatureFormatType() == 3 && (null == record.getPDFAnnotation() || record.getPDFAnnotation().getPdfSigPosition() == 0)) {
				if (null == record.getPDFAnnotation())
					record.setPDFAnnotation(signingContext.getPdfAnnotationDefaults());
				stamp = record.getPDFAnnotation();
				try {
					// If loading fails, document stays null: the spinner allows only page 1 and
					// the preview draws the stamp on an empty A4 box.
					document = Loader.loadPDF(record.getDocument());
				} catch (IOException e) {
					Log.exception(e);
				}
			}
		// A width or height that is zero or negative falls back to the PdfSigner defaults.
		width = null != stamp && stamp.getPdfSigWidth() > 0 ? stamp.getPdfSigWidth() : PdfSigner.DEFAULT_WIDTH;
		height = null != stamp && stamp.getPdfSigHeight() > 0 ? stamp.getPdfSigHeight() : PdfSigner.DEFAULT_HEIGHT;
		pageLabel.setText(getLocalizedText(10090108));
		pageLabel.setBounds(15, 85, 60, 24);
		add(pageLabel);
		pageSpinner.setName("page");
		// The spinner counts pages from 1 up to the page count, and the preview counts from 0,
		// hence the -1 in the listener.
		pageSpinner.setModel(new SpinnerNumberModel(1, 1, null == document ? 1 : document.getNumberOfPages(), 1));
		pageSpinner.setBounds(80, 85, 60, 24);
		pageSpinner.addChangeListener(e -> preview.showPage((Integer) pageSpinner.getValue() - 1));
		add(pageSpinner);
		preview.setName("preview");
		// The height ends the preview 10 px above buttonY.
		preview.setBounds(15, 115, 535, buttonY - 125);
		add(preview);
		// Runs after setBounds, because showPage takes its scale from the component size, and a
		// zero size would give scale 0.
		preview.showPage(0);
		defaultComponent = preview;
	}

	/**
	 * Legt Seite und Platz in die PDF-Eintraege ohne Lage.
	 */
	@Override
	protected boolean onNext() {
		for (SignatureRecord record : signingContext.getSignatureRecords()) {
			PDFAnnotationDataItem item = record.getPDFAnnotation();
			// Applies the same test as initComponents, but to every record, so all unplaced PDF
			// records get the one placement. Records with a null annotation are skipped, since
			// only the first match received defaults.
			if (record.getSignatureFormatType() != 3 || null == item || item.getPdfSigPosition() != 0)
				continue;
			// The array holds the 1-based page and x, y rounded to whole points; the percent flag
			// set false marks them as absolute points.
			item.setPdfSigPositionArray(new int[] { (Integer) pageSpinner.getValue(), Math.round(x), Math.round(y) });
			item.setPdfSignaturePositionUsesPercent(false);
			item.setPdfSigWidth(Math.round(width));
			item.setPdfSigHeight(Math.round(height));
			item.setPdfDisplayAnnotation(true);
			// Marks the record as placed, so later passes skip it.
			item.setPdfSigPosition(1);
		}
		return true;
	}

	/**
	 * Die Vorschau einer Seite (von PDFBox gezeichnet) mit dem Stempel, den die Maus verschiebt.
	 */
	private final class Preview extends JComponent {
		private static final long serialVersionUID = 1L;

		private BufferedImage image;
		private PDRectangle box = PDRectangle.A4;
		/** Bildpunkte je Punkt. */
		private float scale = 1;
		/**
		 * The press point and the stamp origin at press time let each drag step be measured from
		 * the start rather than summed.
		 */
		private int pressX, pressY;
		private float startX, startY;

		Preview() {
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					pressX = e.getX();
					pressY = e.getY();
					startX = x;
					startY = y;
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					// Keeps x within 0 and page width minus stamp width. Example: with scale 0.8
					// and x 100 at press, a drag 80 px right gives 100 + 80/0.8 = 200 points.
					x = Math.max(0, Math.min(box.getWidth() - width, startX + (e.getX() - pressX) / scale));
					// Subtracts because screen y grows downward while PDF y grows upward.
					y = Math.max(0, Math.min(box.getHeight() - height, startY - (e.getY() - pressY) / scale));
					repaint();
				}
			};
			addMouseListener(mouse);
			addMouseMotionListener(mouse);
		}

		void showPage(int page) {
			if (null != document)
				try {
					box = document.getPage(page).getMediaBox();
					// Fits the whole page into the component. Example: 535×400 px against A4 at
					// 595×842 points gives min(0.899, 0.475) = 0.475.
					scale = Math.min(getWidth() / box.getWidth(), getHeight() / box.getHeight());
					image = new PDFRenderer(document).renderImage(page, scale);
				} catch (IOException e) {
					Log.exception(e);
				}
			// Clamps again after a page change, so the stamp stays on a smaller page; Math.max(0,
			// …) gives 0 when the stamp is larger than the page.
			x = Math.min(x, Math.max(0, box.getWidth() - width));
			y = Math.min(y, Math.max(0, box.getHeight() - height));
			repaint();
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			if (null != image)
				g2.drawImage(image, 0, 0, null);
			int left = Math.round(x * scale);
			// Converts the PDF bottom-left y to a screen top: (page height − y − stamp height) ×
			// scale.
			int top = Math.round((box.getHeight() - y - height) * scale);
			int w = Math.round(width * scale);
			int h = Math.round(height * scale);
			// A 30 % translucent fill, then an opaque outline once the composite is reset.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
			g2.setColor(Color.blue);
			g2.fillRect(left, top, w, h);
			g2.setComposite(AlphaComposite.SrcOver);
			g2.drawRect(left, top, w, h);
			SignatureUnit unit = signingContext.getSession().getSelectedSignUnit();
			// Uses the stamp's font size, or 8, scaled to pixels and never below 6 px.
			int size = Math.max(6, Math.round((null != stamp && stamp.getPdfSigFontSize() > 0 ? stamp.getPdfSigFontSize() : 8) * scale));
			g2.setFont(FontUtil.createFont("Helvetica", size));
			// Clips to the rectangle, so the name and reason text cannot spill outside the stamp.
			g2.setClip(left, top, w, h);
			g2.drawString(null == unit ? "" : unit.getName(), left + 2, top + size + 2);
			if (null != stamp && null != stamp.getPdfSigReason())
				g2.drawString(stamp.getPdfSigReason(), left + 2, top + 2 * size + 4);
		}
	}
}
