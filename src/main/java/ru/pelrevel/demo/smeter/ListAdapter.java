package ru.pelrevel.demo.smeter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the recording folders. An open folder has its files under it, sorted by name.
 */
public class ListAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private ArrayList<Item> Folders;
	private ArrayList<File> OpenFolders = new ArrayList<File>();
	private ArrayList<Item> Rows = new ArrayList<Item>();

	public ListAdapter(Context context, ArrayList<Item> folders) {
		mLayoutInflater = LayoutInflater.from(context);
		Folders = folders;
		refreshList();
	}

	/**
	 * Opens a closed folder or closes an open one. A click on a file does nothing.
	 */
	public void clickOnItem(int position) {
		File file = Rows.get(position).getFile();
		if (!file.isDirectory())
			return;
		if (!OpenFolders.remove(file))
			OpenFolders.add(file);
		refreshList();
	}

	public Item clickLongOnItem(int position) {
		return Rows.get(position);
	}

	/**
	 * Reads the files of the open folders again and redraws the list.
	 */
	public void refreshList() {
		Rows.clear();
		for (Item folder : Folders) {
			Rows.add(folder);
			if (!OpenFolders.contains(folder.getFile()))
				continue;
			File[] files = folder.getFile().listFiles();
			if (files == null)
				continue;
			Arrays.sort(files);
			for (File file : files)
				Rows.add(new FileItem(file));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return Rows.size();
	}

	@Override
	public Object getItem(int position) {
		return Rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}

		// Files are indented under their folder.
		File file = Rows.get(position).getFile();
		TextView txtView = (TextView) convertView.findViewById(android.R.id.text1);
		if (file.isDirectory())
			txtView.setText(file.getName());
		else
			txtView.setText("    " + file.getName());

		return convertView;
	}

}
