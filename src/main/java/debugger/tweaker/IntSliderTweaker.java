package debugger.tweaker;

/*
Int Slider Attribute Panel
*/
public class IntSliderTweaker extends SliderTweaker
{
}
