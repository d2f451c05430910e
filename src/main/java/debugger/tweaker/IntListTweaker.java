package debugger.tweaker;

/*
Int List Attribute Panel
*/
public class IntListTweaker extends ListTweaker
{
}
