/*
 * Swaps in a view factory that, unless images are allowed, renders IMG, OBJECT and LINK elements
 * as plain inline views instead of their usual views, so their referenced resources are not
 * fetched; every other element goes to the standard factory.
 */
package welroren.secsignersigg;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.InlineView;

/**
 * Ein HTML-EditorKit, das keine Bilder und damit keine Inhalte von aussen laedt (ausser, es wird
 * erlaubt).
 */
public class SafeHtmlEditorKit extends HTMLEditorKit {
	private static final long serialVersionUID = 1L;

	private final boolean allowImages;

	public SafeHtmlEditorKit(boolean allowImages) {
		this.allowImages = allowImages;
	}

	@Override
	public ViewFactory getViewFactory() {
		final ViewFactory base = super.getViewFactory();
		return new ViewFactory() {
			@Override
			public View create(Element elem) {
				// HTML elements keep their tag as the value of NameAttribute, so the tag constants
				// compare by identity.
				Object kind = elem.getAttributes().getAttribute(javax.swing.text.StyleConstants.NameAttribute);
				if (!allowImages && (kind == HTML.Tag.IMG || kind == HTML.Tag.OBJECT || kind == HTML.Tag.LINK))
					return new InlineView(elem);
				return base.create(elem);
			}
		};
	}
}
