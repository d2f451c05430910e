package debugger.tweaker;

/*
Float Slider Attribute Panel
*/
public class FloatSliderTweaker extends SliderTweaker
{
}
