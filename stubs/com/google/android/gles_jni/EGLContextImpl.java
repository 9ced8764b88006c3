/*
 * Stand-in for the device's GL context, for Robolectric only: the real one runs native code.
 * Its GL accepts every GL10 call, hands out texture names, and adds each call to EGLImpl.RECORD.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {
    private static int nextTexture = 1;
    long mEGLContext;
    private final GL gl;

    public EGLContextImpl(long context) {
        mEGLContext = context;
        gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glGenTextures")) {
                    for (int i = 0; i < (Integer) args[0]; ++i) {
                        ((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
                    }
                }
                EGLImpl.record(method.getName(), args == null ? new Object[0] : args);
                // Every int-returning GL call gives 0 and others null, so glGetError always
                // reports GL_NO_ERROR.
                return method.getReturnType() == int.class ? 0 : null;
            });
    }

    @Override
    public GL getGL() {
        return gl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
