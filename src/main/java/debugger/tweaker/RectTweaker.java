package debugger.tweaker;

/*
Rect Attribute Panel
*/
public class RectTweaker extends DefaultTweaker
{
}
