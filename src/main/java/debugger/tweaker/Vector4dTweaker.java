package debugger.tweaker;

/**
 *	Tweaker for rendering a vec4 variable.
 */

public class Vector4dTweaker extends VectorTweaker
{
	static final String[] XYZW = {"X", "Y", "Z", "W"};

	protected void init()
	{
		init(XYZW);
	}
}
