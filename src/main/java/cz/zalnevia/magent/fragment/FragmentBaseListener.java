/*
 * Declares the calls that a host such as FragmentPagerScrollableAdapter makes on a tab fragment:
 * it sets the parent, pushes new arguments through updateData(Bundle), switches the options menu
 * and editability when the tab is selected, and reads arguments by key.
 */
package cz.zalnevia.magent.fragment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public interface FragmentBaseListener {


	void setFragmentParent(FragmentBase f);

	/**
	 * Notifikace zmeny dat dulezitych pro fragment.
	 * @param data nove argumenty
	 */
	void updateData(Bundle data);

	void updateData( boolean  get);



	void updateDataInBackground();

	void enableOptionsMenu(boolean b);

	void setEditable(boolean flag);

	void setReadOnly(boolean flag);

	boolean isEditable();



	String getArgumentString(String key);
	boolean containsArgument(String key);
	boolean getArgumentBoolean(String s);
	int getArgumentInt(String key);
	long getArgumentLong(String key);
	String getArgumentStringNotNull(String key);

	boolean onBackPressed(AppCompatActivity parent);

	boolean validate(boolean flag);

}
