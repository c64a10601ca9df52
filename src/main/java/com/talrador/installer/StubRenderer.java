package com.talrador.installer;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//An OpenGL Renderer implementation specific to do the GPU attributes check.
class StubRenderer implements GLSurfaceView.Renderer {
	private Handler eventsHandler;
	
	public StubRenderer(Handler gpuInfoHandler){
		this.eventsHandler = gpuInfoHandler;
	}
	
	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Message msg = Message.obtain();
		HashMap<String, Object> gpu_info = new HashMap<String, Object>();
		gpu_info.put("VENDOR", gl.glGetString(GL10.GL_VENDOR));
		gpu_info.put("RENDERER", gl.glGetString(GL10.GL_RENDERER));
		
		msg.obj = gpu_info;
		msg.what = 6; //Installer init completed
		Log.i("Installer StubView","Video driver returned GPU VENDOR: " + gpu_info.get("VENDOR"));
		Log.i("Installer StubView","Video driver returned GPU RENDERER: " + gpu_info.get("RENDERER"));
		eventsHandler.sendMessage(msg);
	}
	
	//The following methods are present to comply with the interface but are not required in any way by the android stub renderer implementation.
	@Override public void onDrawFrame(GL10 gl) {}
	@Override public void onSurfaceChanged(GL10 gl, int width, int height) {}
}
