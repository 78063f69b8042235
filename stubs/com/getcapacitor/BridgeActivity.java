// Stand-in for the Capacitor runtime (no registry serves it): the activity that creates the
// registered plug-ins and carries the web layer's calls to them. Instead of a web view, the web
// layer is a WebListener that hears each call's resolve or reject and each plug-in event.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BridgeActivity extends Activity {

    /** What the web layer hears: kind is resolve, reject or event; name is Plugin.method or the event. */
    public interface WebListener {
        void onMessage(String kind, String name, JSObject data);
    }

    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private WebListener webListener;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        executor.shutdown();
        super.onDestroy();
    }

    public void setWebListener(WebListener listener) {
        webListener = listener;
    }

    /** Calls a @PluginMethod of the plug-in named pluginName, as the web layer does. */
    public void callPlugin(String pluginName, String methodName, JSObject data) {
        String name = pluginName + "." + methodName;
        PluginCall call = new PluginCall(this, name, data);
        Plugin plugin = plugins.get(pluginName);
        Method method = null;
        for (Method candidate : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            call.reject(name + " is not implemented");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + " failed", e);
        }
    }

    void send(String kind, String name, JSObject data) {
        if (webListener != null) {
            webListener.onMessage(kind, name, data);
        }
    }
}
