/*
 * StringAttributeEditor queries these when edit runs to set itself up, then reports commands and
 * applied text back through onCommand and onEdit.
 */
package debugger;

public interface StringEditorHandler
{
    public abstract String getTitle();
    
    public abstract boolean isEditable();
    
    public abstract boolean isLogRequired();
    
    public abstract SyntaxColorParser getSyntaxColorParser();
    
    public abstract String[] getCustomActions();
    
    /**
     * Null makes the action a button; an array makes a combo box of those values.
     */
    public abstract String[] getCustomActionValues(String customAction);
    
    public abstract LineInsetPainter getLineInsetPainter();
    
    public abstract void onCommand(String cmd, String value, Loggable logTarget);
    
    public abstract String getValue();
    
    public abstract void onEdit(String value);
    
    public abstract boolean showLineNumber();
}
