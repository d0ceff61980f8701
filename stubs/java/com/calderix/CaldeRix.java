/*
 * Stand-in for the game engine's activity. The engine is not part of this project: this does the
 * host's part only. It creates the plug-ins that the manifest's "plugins" meta-data names, hands
 * lifecycle calls on to them, and shows a placeholder for the GL view. The manifest's meta-data
 * are the engine's options.
 */
package com.calderix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.calderix.plugin.IPlugin;

import java.util.ArrayList;
import java.util.List;

public class CaldeRix extends Activity {
	private static CaldeRix instance;
	private final List<IPlugin> plugins = new ArrayList<IPlugin>();
	private Options options;
	public GLView glView;
	public boolean gameStarted;

	public static CaldeRix get() {
		return instance;
	}

	public Options getOptions() {
		return options;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		Bundle metaData = null;
		try {
			metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			logger.log(e);
		}
		options = new Options(metaData);
		glView = new GLView(this);
		setContentView(glView);
		for (String name : options.get("plugins", "").split(",")) {
			if (name.trim().length() == 0) continue;
			try {
				IPlugin plugin = (IPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
				plugins.add(plugin);
				logger.log("{engine} plug-in created:", name.trim());
				plugin.onCreate(this, savedInstanceState);
			} catch (ReflectiveOperationException e) {
				logger.log("{engine} plug-in not loaded:", name, e);
			}
		}
	}

	public void startGame() {
		gameStarted = true;
		logger.log("{engine} startGame");
	}

	/** Pauses rendering; the plug-ins hear of it once the render loop has stopped. */
	public void pauseGL() {
		logger.log("{engine} pauseGL");
		for (IPlugin plugin : plugins) plugin.onRenderPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		for (IPlugin plugin : plugins) plugin.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (IPlugin plugin : plugins) plugin.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (IPlugin plugin : plugins) plugin.onResume();
	}

	/** The engine's options: typed values by name, with a default for a missing one. */
	public static class Options {
		private final Bundle values;

		Options(Bundle values) {
			this.values = values;
		}

		@SuppressWarnings("unchecked")
		public <T> T get(String name, T defaultValue) {
			Object value = values != null ? values.get(name) : null;
			return value != null ? (T) value : defaultValue;
		}
	}

	/** Placeholder for the engine's GL surface: it renders while attached to the window. */
	public static class GLView extends View {
		public boolean attached;

		public GLView(Context context) {
			super(context);
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			attached = true;
		}

		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			attached = false;
		}
	}
}
