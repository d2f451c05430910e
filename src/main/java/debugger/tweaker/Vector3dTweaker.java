package debugger.tweaker;

/**
 *	Tweaker for rendering a vec3 variable.
 */

public class Vector3dTweaker extends VectorTweaker
{
	static final String[] XYZ = {"X", "Y", "Z"};

	protected void init()
	{
		init(XYZ);
	}
}
