/*
 * Avatar picker that shows six built-in images in a grid and returns the user's choice to the
 * caller. Tapping an image stores its position, redraws the grid and returns at once. The toolbar
 * back button, the next button and the system back key return the current selection too. The
 * result always uses code 2 with an "image" extra holding the index into imageIDs, or -1 when
 * nothing was picked. The adapter sizes each cell in pixels from the screen density and gives the
 * selected one a green border.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import fr.elnobex.naturapass.R;
import fr.jaldalia.widget.ExpandableHeightGridView;

public class AvatarActivity extends BaseActivity {

	private ExpandableHeightGridView gridView;
	/**
	 * -1 means no avatar has been picked; the caller receives it unchanged in that case.
	 */
	private int selectedPosition = -1;
	private Button register_button;
	private Typeface helevita_bold;
	ImageAdapter imageAdapter;
	/**
	 * A grid position is also the index into this array, so the returned "image" value 0–5 maps to
	 * the drawable in this order.
	 */
	static final Integer[] imageIDs = {R.drawable.avatar_1, R.drawable.avatar_2, R.drawable.avatar_3,
			R.drawable.avatar_4, R.drawable.avatar_5, R.drawable.avatar_6
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_layout);

        setupShortToolbar(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected();
            }
        });

     	register_button = (Button) findViewById(R.id.reg_suivant_btn);
	   	gridView = (ExpandableHeightGridView) findViewById(R.id.avatar_gridView);
        helevita_bold = Typeface.createFromAsset(getAssets(),
		    "helveticaneue-bold-webfont.ttf");
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        
        imageAdapter = new ImageAdapter();
        gridView.setAdapter(imageAdapter);
        // Expanded mode makes the grid take its full height instead of scrolling on its own.
        gridView.setExpanded(true);
        
        register_button.setTypeface(helevita_bold);
        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemSelected();
            }
        });
        
    }

	@Override
	public void onBackPressed() {
		onItemSelected();
	}

	/**
	 * All exits go through here, so the caller always gets result code 2, even when the user only
	 * backs out.
	 */
	private void onItemSelected() {
		Intent intent = new Intent();
		intent.putExtra("image", selectedPosition);
		setResult(2, intent);
		finish();
	}
    
    public class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Six cells, one for each entry in imageIDs.
			return imageIDs.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.avatar_grid_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			try {
				// Pixel sizes by density: low and medium 91, high 142, xhigh 218, xxhigh 323; any
				// other density keeps the size the layout gives.
				switch (getResources().getDisplayMetrics().densityDpi) {
						case DisplayMetrics.DENSITY_LOW:
	                        imageView.setLayoutParams(new AbsListView.LayoutParams(91, 91));
	                        break;
	                    case DisplayMetrics.DENSITY_MEDIUM:
	                    	imageView.setLayoutParams(new AbsListView.LayoutParams(91, 91));
	                        break;
	                    case DisplayMetrics.DENSITY_HIGH:
	                    	imageView.setLayoutParams(new AbsListView.LayoutParams(142, 142));
	                        break;
	               		case DisplayMetrics.DENSITY_XHIGH:
	                    	imageView.setLayoutParams(new AbsListView.LayoutParams(218, 218));
	                        break;
	                	case DisplayMetrics.DENSITY_XXHIGH:
	                        //480 dpi (xxhdpi)
	                    	imageView.setLayoutParams(new AbsListView.LayoutParams(323, 323));
	                        break;
	                	default:
	                        break;
	            }

				// The selected cell gets a green background and 3 px padding, so the green shows
				// as a border around the image.
				if (selectedPosition != -1) {
					if (selectedPosition == position) {
						imageView.setBackgroundColor(getResources().getColor(
								R.color.app_green));
						imageView.setPadding(3, 3, 3, 3);
					}
				}else{
					view.setPadding(0, 0, 0, 0);
				}
				imageView.setImageResource(imageIDs[position]);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Selection, refresh and return happen together, so one tap both marks the
						// avatar and closes the screen.
						selectedPosition = position;
						imageAdapter.notifyDataSetChanged();
						onItemSelected();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageView;
		}
	}
}
