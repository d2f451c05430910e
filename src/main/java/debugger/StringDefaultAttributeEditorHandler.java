/*
 * Read-only handler that shows an Attribute's value under the title "String Viewer". It offers no
 * custom actions, coloring, inset painter, log or line numbers, and its onCommand and onEdit do
 * nothing. Because isEditable is false, the editor hides Load and never enables Apply.
 */
package debugger;

public class StringDefaultAttributeEditorHandler implements StringEditorHandler
{
    private Attribute m_attribute;
    
    public StringDefaultAttributeEditorHandler(Attribute attribute)
    {
        m_attribute = attribute;
    }

    @Override
    public String[] getCustomActions()
    {
        return null;
    }

    @Override
    public String[] getCustomActionValues(String action)
    {
        return null;
    }

    @Override
    public LineInsetPainter getLineInsetPainter()
    {
        return null;
    }

    @Override
    public SyntaxColorParser getSyntaxColorParser()
    {
        return null;
    }

    @Override
    public String getTitle()
    {
        return "String Viewer";
    }

    @Override
    public String getValue()
    {
        // Called on each edit, so reopening the window shows the attribute's value at that moment.
        return m_attribute.getValue();
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    @Override
    public boolean isLogRequired()
    {
        return false;
    }

    @Override
    public boolean showLineNumber()
    {
        return false;
    }

    @Override
    public void onCommand(String cmd, String value, Loggable loggable)
    {
    }

    @Override
    public void onEdit(String newValue)
    {
    }
}
