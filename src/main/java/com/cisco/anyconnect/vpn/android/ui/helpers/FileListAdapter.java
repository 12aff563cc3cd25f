/*
 * Adapter behind a file picker list. setFiles replaces the rows with the optional parent directory
 * followed by the sorted directory contents. getView draws each row from that same list and
 * recognises the parent row by mParent and position 0.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.ui.theme.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the files of a directory for the file picker: the parent directory
 * first (shown as ".."), then the directories, then the other files, each
 * group sorted by name.
 */
public class FileListAdapter extends BaseAdapter
{
	private static final String PARENT_LABEL = "..";

	private final LayoutInflater mInflater;
	private final List<File> mFiles = new ArrayList<File>();
	private File mParent;

	/**
	 * Directories sort before files, and names compare case-insensitively. Example: "b.txt", the
	 * directory "Docs" and "A.txt" come out as Docs, A.txt, b.txt.
	 */
	private static final Comparator<File> FILE_ORDER = new Comparator<File>() {
		public int compare(File a, File b)
		{
			if (a.isDirectory() != b.isDirectory()) {
				return a.isDirectory() ? -1 : 1;
			}
			return a.getName().compareToIgnoreCase(b.getName());
		}
	};

	public FileListAdapter(Context context)
	{
		mInflater = ThemeManager.GetLayoutInflater(context);
	}

	/**
	 * @param files the contents of the directory
	 * @param parent the directory's parent, or null at the root
	 */
	public void setFiles(File[] files, File parent)
	{
		mFiles.clear();
		mParent = parent;
		if (parent != null) {
			// Added outside the sort, so the parent stays at position 0.
			mFiles.add(parent);
		}
		if (files != null) {
			// Sorts a clone so the caller's array keeps its order. Observers are not notified
			// here.
			File[] sorted = files.clone();
			Arrays.sort(sorted, FILE_ORDER);
			mFiles.addAll(Arrays.asList(sorted));
		}
	}

	public int getCount()
	{
		return mFiles.size();
	}

	public Object getItem(int position)
	{
		// Returns null for a position out of range.
		return (position >= 0 && position < mFiles.size()) ? mFiles.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.file_picker_file_layout, parent, false);
		}
		File f = mFiles.get(position);
		// The parent row is labelled ".." rather than with its own name.
		boolean isParent = (mParent != null && position == 0);

		TextView label = (TextView) v.findViewById(R.id.file_label);
		if (label != null) {
			label.setText(isParent ? PARENT_LABEL : f.getName());
		}

		ImageView image = (ImageView) v.findViewById(R.id.file_image);
		if (image != null) {
			if (isParent) {
				image.setImageResource(R.drawable.parent_folder);
				image.setVisibility(View.VISIBLE);
			} else if (f.isDirectory()) {
				image.setImageResource(R.drawable.folder);
				image.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE, unlike GONE, keeps the icon's space in the row.
				image.setVisibility(View.INVISIBLE);
			}
		}
		return v;
	}
}
