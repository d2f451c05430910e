package debugger;

/**
 * Hook for modules (built in, from ./modules or from module jars) that follow the {hyperlinks}
 * of event descriptions; see MainPanel.addHyperlinkListener and MainPanel.handleHyperlink.
 */
public interface HyperlinkListener
{
	/**
	 * @return true when this listener handled the hyperlink; a listener that is a Container is
	 * then brought to front.
	 */
	boolean handleHyperlink(String hyperlink);
}
