package uk.co.pelverex.heatapp.programs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ProgramBlockView implements Serializable {
	
	
	// Fields
	/** Program block */
	public ProgramBlock block;
	/** ImageView containing the icon of the block */
	private ImageView icon;
	/** Layout that contains the data */
	private LinearLayout layout;
	/** Title for the data layout */
	private TextView label;
	
	
	// Methods
	/**
	 * Constructor
	 */
	public ProgramBlockView(ProgramBlock block, ImageView icon, LinearLayout layout,
			TextView label) {
		
		// Couple vars
		this.block = block;
		this.icon = icon;
		this.layout = layout;
		this.label = label;
		
	}
	
	
	/**
	 * Sets the visibility of the icon and the data layout
	 */
	private void setVisibility(int visib) {
		
		// The icon and the data layout are always shown or hidden together.
		icon.setVisibility(visib);
		layout.setVisibility(visib);
		
	}
	
	
	/**
	 * Get the icon
	 */
	public ImageView getIcon() {
		return icon;
	}


	/**
	 * Get the position of the block in its day
	 */
	public int getIndex() {
		return this.block.getIndex();
	}
	
	
	/**
	 * Get label
	 */
	public TextView getLabel() {
		return label;
	}


	/**
	 * Get associated program block
	 */
	public ProgramBlock getBlock() {
		return block;
	}
	
	
	/**
	 * Return a TRUE flag if the associated block was set manually by the user
	 */
	public boolean isManual() {
		return block.isManual();
	}


	/**
	 * Set the flag indicating whether the associated block was set manually by the user
	 */
	public void setManual(boolean b) {
		
		// The block's flag is updated first, so the visible state always mirrors block.isManual().
		block.setManual(b);
		// INVISIBLE rather than GONE keeps the views' space, so the surrounding layout does not
		// shift.
		if(b)
			setVisibility(View.VISIBLE);
		else
			setVisibility(View.INVISIBLE);
		
	}
	

}
