/*
 * A RecyclerView holder that caches child views by id, so each id is looked up in itemView once,
 * and offers chainable setText.
 */
package app.ui.holder;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 项目/信息 ViewHolder
 * 
 */
public class ItemHolder extends RecyclerView.ViewHolder{
	
	public boolean checked;
	public SparseArray<View> viewCache = new SparseArray<>();// View缓存
	
	public ItemHolder(View v){
		super(v); 
	}
	
	/**查找View*/
	public <T extends View> T findView(int id) {
		// A null result is also stored, and the next call then repeats the lookup.
		View view = viewCache.get(id);
		if (view == null) {
			view = itemView.findViewById(id);
			viewCache.put(id, view);
		}
		// The cast is unchecked: if T does not match the view, the ClassCastException arises where
		// the caller uses the result.
		return (T) view;
	}
	
	/**
	 * The id must name a TextView or a subclass of it.
	 */
	public ItemHolder setText(int id, CharSequence text) {
		((TextView)findView(id)).setText(text);
		return this;
	}
}
