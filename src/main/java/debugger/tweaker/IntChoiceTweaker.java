package debugger.tweaker;

/*
Int Choice Attribute Panel
*/
public class IntChoiceTweaker extends ChoiceTweaker
{
}
