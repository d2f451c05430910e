package debugger.tweaker;

/*
Enum Attribute Panel
*/
public class EnumTweaker extends DefaultTweaker
{
}
