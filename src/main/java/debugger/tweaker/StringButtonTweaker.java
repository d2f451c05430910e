package debugger.tweaker;

/*
String Button Attribute Panel
*/
public class StringButtonTweaker extends ButtonTweaker
{
}
