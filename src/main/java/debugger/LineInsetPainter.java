package debugger;

/**
 * Supplied by a StringEditorHandler for what its editor draws in the line inset of the text.
 * StringAttributeEditor hands it to GenericTextPane.setLineInsetPainter.
 */
public interface LineInsetPainter
{
}
