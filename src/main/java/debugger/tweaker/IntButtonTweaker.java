package debugger.tweaker;

/*
Int Button Attribute Panel
*/
public class IntButtonTweaker extends ButtonTweaker
{
}
