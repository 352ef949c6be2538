/*
 * A spinner for choosing several rows from a cursor-backed adapter. initItems copies each row's
 * key and display text into parallel arrays and checks the rows whose key is in mSelected.
 * refreshSpinner shows one entry that joins the chosen display texts. Dialog checkbox clicks
 * update checkedItems, and the final click commits them through getSelected and setSelected.
 */
package cz.zalnevia.magent.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteCursor;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

public class MultiSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener
{
	String[] items;
	String[] values;
	boolean[] checkedItems;
	String[] mSelected;
	SimpleCursorAdapter mAdapter;

	public MultiSpinner(Context context)
	{
		super(context);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		// The adapter must be a SimpleCursorAdapter over an SQLiteCursor. The observer re-reads
		// the rows and redraws the summary whenever the data changes.
		mAdapter = (SimpleCursorAdapter)adapter;
		mAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				initItems();
				refreshSpinner();
			}
		});
		initItems();
	}

	void initItems()
	{
		int count = mAdapter.getCount();
		items = new String[count];
		values = new String[count];
		checkedItems = new boolean[count];

		// column 0 holds the item key, column 1 its display text
		SQLiteCursor cursor = (SQLiteCursor)mAdapter.getCursor();
		for (int i = 0; i < count; i++)
		{
			cursor.moveToPosition(i);
			items[i] = cursor.getString(0);
			values[i] = cursor.getString(1);
			checkedItems[i] = false;
			// Keys from the last setSelected call stay checked when the rows are reloaded.
			if(mSelected != null)
				for(int j=0; j<mSelected.length; j++)
					if(mSelected[j].equals(items[i])) {
						checkedItems[i] = true;
						break;
					}
		}
	}

	void refreshSpinner()
	{
		String s = null;
		if(checkedItems != null && checkedItems.length > 0)
			for(int i=0; i<checkedItems.length; i++)
				if(checkedItems[i])
				{
					if (s == null)
						s = values[i];
					else
						s = s + ", " + values[i];
				}
		if (s == null)
			s = "(\u017e\u00e1dn\u00fd)";
		// The spinner itself shows only this one summary string; for example, checked texts "A"
		// and "B" give "A, B".
		super.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { s } ));
	}

	public String getSelected()
	{
		String s = null;
		if(checkedItems != null && checkedItems.length > 0)
			for(int i=0; i<checkedItems.length; i++)
				if(checkedItems[i])
				{
					if(s == null)
						s = items[i];
					else
						s = s +"," + items[i];
				}
		return s;
	}

	public void setSelected(String s)
	{
		if(s == null)
			mSelected = null;
		else
			mSelected = s.split(",");

		// setAdapter must be called first, because items and checkedItems are allocated there.
		for(int i=0; i<items.length; i++)
		{
			checkedItems[i] = false;
			if(mSelected != null)
				for(int j=0; j<mSelected.length; j++)
					if(mSelected[j].equals(items[i])) {
						checkedItems[i] = true;
						break;
					}
		}
		refreshSpinner();
	}

	@Override
	public boolean performClick()
	{
		initItems();
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked)
	{
		if(checkedItems != null)
			checkedItems[which] = isChecked;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		setSelected(getSelected());
	}
}
