// Stand-in for the peer platform's core (com.outhink.spin.api.coreapi): the local store under user.data (default
// ~/.spin), one properties file per space and resource in <user.data>/store (class, IDs, parent, owner, dates,
// metadata), written on each change and read at start.
package com.outhink.spin.api.coreapi;

import com.outhink.spin.api.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

class Store {
	static File dir(String name) {
		File dir = new File(System.getProperty("user.data", System.getProperty("user.home") + File.separator + ".spin"), name);
		dir.mkdirs();
		return dir;
	}

	static synchronized void save(String id, Properties record) {
		try {
			OutputStream out = new FileOutputStream(new File(dir("store"), id + ".properties"));
			try {
				record.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.err("Store:save", e);
		}
	}

	static synchronized void delete(String id) {
		new File(dir("store"), id + ".properties").delete();
	}

	/** Replaces the spaces and resources in memory with those in the store: spaces first, then resources in the order they were added. */
	static synchronized void load() {
		Space.spaces.clear();
		Resource.resources.clear();
		ArrayList spaces = new ArrayList(), resources = new ArrayList();
		File[] files = dir("store").listFiles();
		for (int i = 0; i < files.length; i++) {
			Properties p = new Properties();
			try {
				InputStream in = new FileInputStream(files[i]);
				try {
					p.load(in);
				} finally {
					in.close();
				}
				(p.getProperty("parent") == null ? spaces : resources).add(p);
			} catch (IOException e) {
				Log.err("Store:load", e);
			}
		}
		Collections.sort(resources, new Comparator() {
			public int compare(Object a, Object b) {
				return Integer.parseInt(((Properties) a).getProperty("position")) - Integer.parseInt(((Properties) b).getProperty("position"));
			}
		});
		spaces.addAll(resources);
		for (int i = 0; i < spaces.size(); i++) {
			Properties p = (Properties) spaces.get(i);
			try {
				if (p.getProperty("parent") == null)
					Space.load(p);
				else
					Resource.load(p);
			} catch (Exception e) {
				Log.err("Store:load", "skipping " + p.getProperty("id") + ": " + e);
			}
		}
	}
}
