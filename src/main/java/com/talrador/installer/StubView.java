package com.talrador.installer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

//An OpenGL View implementation specific to do the GPU attributes check.
public class StubView extends GLSurfaceView {
	
	public StubView(Context context, Handler gpuInfoHandler) {
		super(context);
		StubRenderer renderer = new StubRenderer(gpuInfoHandler);
		setRenderer(renderer);
	}
}
