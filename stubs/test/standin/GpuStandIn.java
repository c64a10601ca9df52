// Stand-in for the device's GPU, which Robolectric lacks: a shadow of GLSurfaceView that, when a renderer
// is set, creates its surface at once with a GL10 whose glGetString answers the vendor and renderer
// from the system properties gpu.vendor and gpu.renderer.
package standin;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class GpuStandIn extends ShadowGLSurfaceView {

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> {
					if (!method.getName().equals("glGetString")) {
						return null;
					}
					int name = (Integer) args[0];
					return name == GL10.GL_VENDOR ? System.getProperty("gpu.vendor", "Stand-in")
							: name == GL10.GL_RENDERER ? System.getProperty("gpu.renderer", "Stand-in GPU") : null;
				});
		renderer.onSurfaceCreated(gl, null);
	}
}
