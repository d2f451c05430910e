package debugger.tweaker;

/**
 *	Tweaker for rendering a vec2 variable.
 */

public class Vector2dTweaker extends VectorTweaker
{
	static final String[] XY = {"X", "Y"};

	protected void init()
	{
		init(XY);
	}
}
