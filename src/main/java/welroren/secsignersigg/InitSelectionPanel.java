/*
 * Builds the option column of the init screen as a 90-pixel block placed relative to the host's
 * height. With the option image available it shows one image option; otherwise it stacks a
 * hardware, a connector and a software text option, and clicking the connector option opens the
 * connector configuration dialog.
 */
package welroren.secsignersigg;

import welroren.secsignerext.Log;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class InitSelectionPanel extends DialogPanel
{
	private ImageLabel hardwareOption;
	private ImageLabel connectorOption;
	private ImageLabel softwareOption = new ImageLabel();

	protected InitSelectionPanel(boolean simplePin, int count, boolean hasSoftTransportPin,
		boolean smartcardSecured)
	{
		super(simplePin, count, hasSoftTransportPin, smartcardSecured);
	}

	@Override
	public void buildPanel()
	{
		super.buildPanel();

		OptionFactory factory=getHost().getContext().getControls();
		ImageSet images=factory.getImages();

		setLayout(null);
		setSize(206, Math.max(getHost().getHeight(), 450));

		ScreenMetrics metrics=getHost().getContext().getScreen();
		int fullHeight=90;
		// Text options need 90 to exceed slotHeight; e.g. slotHeight 50 puts hardware at 0 to 50,
		// connector at 50 to 70 and software at 70 to 90.
		int slotHeight=metrics.getSelectionHeight();
		// without images the options are built as text elements
		if (null==images.get("gfx/n_init_1_on.gif"))
		{
			if (fullHeight>slotHeight)
			{
				hardwareOption=factory.create(0, getText(93070027), 166, slotHeight);
				hardwareOption.setBounds(0, 0, 166, slotHeight);
				container.add(hardwareOption);
				int connectorHeight = 20;
				connectorOption=factory.create(1, "Konnektor Konfig.", 166, connectorHeight);
				connectorOption.setBounds(0, slotHeight, 166, connectorHeight);
				container.add(connectorOption);
				softwareOption=factory.create(2, getText(91000042), 166, fullHeight-slotHeight-connectorHeight);
				softwareOption.setBounds(0, slotHeight+connectorHeight, 166, fullHeight-slotHeight-connectorHeight);
				softwareOption.setSelected(true);
			}
			else
			{
				Log.warn("Cannot create select element for hardware " +
					"initialisation': Init height 0 too small.");
			}
		}
		else
		{
			softwareOption.setImageSource(images);
			softwareOption.setImagePath("gfx/n_init_1_on.gif");
			softwareOption.setBounds(0, 0, 166, fullHeight);
		}

		// Added in every branch; when slotHeight is 90 or more it is still the empty label from
		// the field initializer.
		container.add(softwareOption);
		// Only the connector and software options are registered; the connector, when present,
		// takes index 0 and moves software to 1.
		int index=0;
		if (connectorOption!=null)
		{
			OptionMouseHandler mouseHandler=new OptionMouseHandler();
			connectorOption.addMouseListener(mouseHandler);
			addOption(index++, connectorOption);
		}
		addOption(index++, softwareOption);


		// With a host height of 450 the block starts at 450 - 196 + 10 = 264.
		int y=getHost().getHeight()-196;
		contentHeight=fullHeight;
		setBoundsAndAlign(y+10, fullHeight, true);
	}

	@Override
	public void onUpdate()
	{
		super.onUpdate();
	}

	class OptionMouseHandler extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (e.getSource()==connectorOption)
			{
				showPanel("DlgConnectorConfig");
			}
		}
	}
}
