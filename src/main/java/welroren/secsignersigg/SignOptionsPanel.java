/*
 * Builds a side panel that lists the session's signing units as options, with arrow buttons that
 * step through them in a cycle. attachContext must run before buildPanel, because buildPanel reads
 * the units from the context's session. Arrow steps go through onOptionSelected, which stores the
 * index in the session and asks the host to show that unit.
 */
package welroren.secsignersigg;

/**
 * Das Seitenpanel der Signatur-Sequenz: die Signiereinheiten der Sitzung, von denen eine gewaehlt
 * ist, und Knoepfe zur vorigen und naechsten Einheit.
 */
public class SignOptionsPanel extends DialogPanel {
	private static final long serialVersionUID = 1L;

	private SigningContext signingContext;
	private IconButton previousButton;
	private IconButton nextButton;

	public SignOptionsPanel(boolean showSign, int signUnitCount, boolean showPrevious, boolean showNext) {
		super(showSign, signUnitCount, showPrevious, showNext);
	}

	public void attachContext(SigningContext signingContext) {
		this.signingContext = signingContext;
	}

	@Override
	public void buildPanel() {
		super.buildPanel();
		TextLabel header = new TextLabel();
		header.setText(getText(10090010));
		header.setBounds(20, 20, 166, 20);
		header.setVisible(showSign);
		add(header);
		int height = getHost().getContext().getScreen().getSelectionHeight();
		SignatureUnit[] units = signingContext.getSession().getSignUnits();
		if (showSign)
			for (int i = 0; i < count; i++) {
				ImageLabel option = getHost().getContext().getControls().create(i, units[i].getName(), 166, height);
				option.setLocation(0, i * (height + 4));
				container.add(option);
				addOption(i, option);
			}
		// Options sit height plus 4 pixels apart. The content height stays at least 1 even with no
		// units, and the arrows go below it.
		contentHeight = Math.max(count * (height + 4), 1);
		setBoundsAndAlign(45, contentHeight, true);
		int y = 50 + contentHeight;
		if (showPrevious && count > 1) {
			previousButton = ButtonFactory.createButton("gfx/b_pfeil_links_off.gif", "gfx/b_pfeil_links_on.gif", "<", 40);
			previousButton.setName("previousUnit");
			previousButton.setLocation(20, y);
			// Stepping by count minus one wraps backwards under the modulo in onOptionSelected:
			// with 3 units, index 0 becomes 2 % 3 = 2.
			previousButton.addActionListener(e -> moveSignUnit(count - 1));
			add(previousButton);
		}
		if (showNext && count > 1) {
			nextButton = ButtonFactory.createButton("gfx/b_pfeil_rechts_off.gif", "gfx/b_pfeil_rechts_on.gif", ">", 40);
			nextButton.setName("nextUnit");
			nextButton.setLocation(WIDTH - 60, y);
			nextButton.addActionListener(e -> moveSignUnit(1));
			add(nextButton);
		}
	}

	private void moveSignUnit(int step) {
		onOptionSelected(signingContext.getSession().getSignUnitIndex() + step);
	}

	@Override
	protected void onOptionSelected(int index) {
		// The modulo keeps the stored index within the units, e.g. 2 + 1 = 3 with 3 units stores
		// 0.
		signingContext.getSession().setSignUnitIndex(index % count);
		getHost().displaySignUnit(index);
	}

	public void selectSignUnit(int index) {
		selectOption(index);
	}

	public void setNextButtonEnabled(boolean enabled) {
		// The next arrow exists only when it is shown and there is more than one unit, so it may
		// be null.
		if (null != nextButton)
			nextButton.setEnabled(enabled);
	}
}
