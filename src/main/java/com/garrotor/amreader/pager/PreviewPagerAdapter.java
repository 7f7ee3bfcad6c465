/*
 * Supplies a VelocityViewPager with thumbnail items. Each item holds the left and right page
 * images of one PagePair plus a page-number label. instantiateItem inflates the item, loads both
 * images through PageImageLoader, records the image views by page id and the label by position,
 * and wires click handlers that move the PDF view to the chosen page. selectPage returns the
 * previously highlighted label to the theme text colour and highlights the label at the given
 * position. destroyItem drops those records, so reloadPageImage and selectPage reach only items
 * still in the pager.
 */
package com.garrotor.amreader.pager;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.loader.PageImageLoader;
import com.garrotor.amreader.model.Page;
import com.garrotor.amreader.model.PagePair;
import com.garrotor.amreader.view.AMPDFView;
import com.garrotor.amreader.view.VelocityViewPager;

import java.util.ArrayList;
import java.util.HashMap;

public class PreviewPagerAdapter extends PagerAdapter {
	   private final String tag = PreviewPagerAdapter.class.getSimpleName();
	   /**
	    * Maps the pager position to the label of each live item. It is filled in instantiateItem
	    * and cleared in destroyItem.
	    */
	   private SparseArray<View> pageViews = new SparseArray<View>();
	   /**
	    * Holds the label currently drawn in the highlight colour. selectPage restores it to the
	    * theme colour when another label is chosen.
	    */
	   private TextView currentLabel;
	   
	   VelocityViewPager viewPager;
	   int displayMode;
	   PageIndexer pageMapper;
	   ArrayList<PagePair> pagePairs;
	   
	   private PageImageLoader imageLoader;
	   private LayoutInflater inflater;
	   
	   /**
	    * Maps the page id to the image view showing that page, for reloadPageImage.
	    */
	   private HashMap<String, ImageView> imageViews;
	   
	   private int viewWidth;
	   private PointF pageSize;
	   AMPDFView pdfView;
	   boolean twoPage;
	   
	   
	   public PreviewPagerAdapter(Context context, VelocityViewPager viewPager, AMPDFView pdfView, ArrayList<PagePair> pagePairs, String[] previewPaths, String previewFolder, PointF pageSize, int viewWidth, int displayMode, boolean twoPage) {
		   this.pagePairs = pagePairs;
		   this.viewWidth = viewWidth;
		   this.displayMode = displayMode;
		   this.pageSize = pageSize;
		   this.pdfView = pdfView;
		   this.viewPager = viewPager;
		   this.twoPage = twoPage;
		   
		   imageViews = new HashMap<String, ImageView>();
		   imageLoader = new PageImageLoader(context, previewPaths, previewFolder, pageSize);
		   
		   inflater = LayoutInflater.from(context);
		   // The context must implement PageIndexer, or this cast throws ClassCastException.
		   pageMapper = (PageIndexer) context;
	    }

	   private void highlightLabel(TextView label) {
		   currentLabel = label;
		   // Resolves the highlight colour by resource name at runtime through
		   // ReaderApplication.resources.
		   currentLabel.setTextColor(currentLabel.getResources().getColor(ReaderApplication.resources.getIdentifier("zinio_blue", "color", ReaderApplication.packageName)));
	   }
	   
	   private SparseArray<View> getPageViews() {
		   return pageViews;
	   }
	   
	 	
		/**
		 * Each item takes two page widths plus 15 units of spacing, as a fraction of viewWidth.
		 * Example: pages 200 wide in an 830-wide view give 415/830 = 0.5, so two items fit on
		 * screen.
		 */
		@Override
		public float getPageWidth(int position) {
			// show two columns of page in pager
			return (float) ((pageSize.x * 2.0F + 15.0) / viewWidth);
		}

	   @Override
	   public Object instantiateItem(ViewGroup container, final int position) {
		   View item = inflater.inflate(ReaderApplication.resources.getIdentifier("item_pdf_preview", "layout", ReaderApplication.packageName),null);
		   final Page leftPage = pagePairs.get(position).getLeft();
		   final Page rightPage = pagePairs.get(position).getRight();
		  
		   
		   
		   // Both images are sized to pageSize, truncated to whole pixels.
		   LayoutParams params = new LayoutParams((int) pageSize.x, (int) pageSize.y);
		   
		   // first page
		      
		   ImageView thumbLeftImage = (ImageView) item.findViewById(ReaderApplication.resources.getIdentifier("img_preview_left", "id", ReaderApplication.packageName));
		   thumbLeftImage.setLayoutParams(params);

	       if (leftPage != null) {
		       imageLoader.load(leftPage, thumbLeftImage);
	           imageViews.put(leftPage.getId(), thumbLeftImage);
		    }
		   
	       // second page

	     	ImageView thumbRightImage = (ImageView) item.findViewById(ReaderApplication.resources.getIdentifier("img_preview_right", "id", ReaderApplication.packageName));
	     	params.setMargins(-1, 0, 0, 0);
	     	thumbRightImage.setLayoutParams(params);

	    	 
	     	if (rightPage != null) {
		    	imageLoader.load(rightPage, thumbRightImage);
				imageViews.put(rightPage.getId(), thumbRightImage);
			}
	    	 
		   // page number label
		   TextView label = (TextView) item.findViewById(ReaderApplication.resources.getIdentifier("tv_preview_filio_number", "id", ReaderApplication.packageName));

		   
		   // The first pair shows only its right page's label. The last pair shows the left label
		   // alone when it has no right page. Every other pair shows "left - right", which needs
		   // both pages to be non-null.
		   if (position == 0) {
			   if (rightPage != null) {
				   label.setText(rightPage.getLabel());
			   }
		   } else if (position == this.getCount() - 1) {
			   if (rightPage == null) {
				   label.setText(leftPage.getLabel());
			   } else {
				   label.setText(leftPage.getLabel() + " - " + rightPage.getLabel());
			   }
		   } else {
			   label.setText(leftPage.getLabel() + " - " + rightPage.getLabel());
		   }
		   
		   // Registers the label under this position so that selectPage can recolour it.
		   pageViews.put(position, label);
		   
		   thumbLeftImage.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					// jump to page
					if (position == 0) {
						pdfView.setCurrentPage(1);
					} else {
			       		if(twoPage){
							if ((pagePairs.size() -1 ==  position) && displayMode == 2) {
								// in last page in 2up mode jump to last page of double page
								pdfView.setCurrentPage(pagePairs.size() * 2 - 1);
							} else if (rightPage == null) {
								pdfView.setCurrentPage(pagePairs.size() * 2 - 2);
							} else {
								// jump to specific page
								pdfView.setCurrentPage(pageMapper.pageToIndex(leftPage.getNumber()));
							}
			       		} else {
			       			if (displayMode==2) {
			       				pdfView.setCurrentPage((leftPage.getNumber() + 1)+2);
			       			} else {
			       				try{
			       					pdfView.setCurrentPage(leftPage.getNumber());
			       				} catch(Exception e) {
			       					pdfView.setCurrentPage(leftPage.getNumber());
			       				}
			       			}
			       		}
					}
	                	                
	                // The label is highlighted only when the tapped item is already the pager's
	                // current item.
	                if (viewPager.getCurrentItem() == position) {
	                	viewPager.setCurrentItem(position);
	                	selectPage(position);
	                }
				}
			 });
		    
		    // Right-image taps follow the left-image rules with these differences. On the last
		    // pair in two-page layout outside mode 2, a present right page goes to size*2-1. Other
		    // pairs in mode 1 add one to the mapped left index. Single-page layout outside mode 2
		    // uses the right page number, falling back to the left one if that throws.
		    thumbRightImage.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					if (position == 0) {
						pdfView.setCurrentPage(1);
					} else {
			       		if(twoPage){
							if ((pagePairs.size() -1 ==  position)) {
								int currentPage;
								if(displayMode == 2) {
									currentPage = pagePairs.size() * 2 - 1;
								} else {
									currentPage = (rightPage == null) ? pagePairs.size() * 2 - 2 : pagePairs.size() * 2 - 1;
								}
								// on the last pair jump to the last page
								pdfView.setCurrentPage(currentPage);
							} else {
								// jump to specific page
								pdfView.setCurrentPage((displayMode == 1) ? pageMapper.pageToIndex(leftPage.getNumber()) + 1 : pageMapper.pageToIndex(leftPage.getNumber()));
							}
				       	} else {
			       			if (displayMode == 2) {
			       				pdfView.setCurrentPage((leftPage.getNumber() + 1) + 2);
			       			} else {
			       				try{
			       					pdfView.setCurrentPage(rightPage.getNumber());
			       				} catch(Exception e) {
			       					pdfView.setCurrentPage(leftPage.getNumber());
			       				}
			       			}
			       	}
			}

	                if (viewPager.getCurrentItem() == position) {
	                	viewPager.setCurrentItem(position);
	                	selectPage(position);
	                }
				}
			 
		 });

		   
		   ((VelocityViewPager) container).addView(item, 0);
	       return item;
	   }

	   /**
	    * Same as selectPage.
	    */
	   public void setSelectedPosition(int position) { selectPage(position); }

	   public void selectPage(int position) {
     	  // If the position has no live label, nothing changes and the earlier highlight stays.
     	  TextView tv = (TextView) getPageViews().get(position);
		  
     	  if (tv != null) {
	     	  if (currentLabel != null) {
	     		  // The old label returns to the theme text colour before the new one is
	     		  // highlighted. currentLabel may belong to an item that destroyItem has already
	     		  // removed.
	     		  currentLabel.setTextColor(ReaderApplication.getInstance().getThemeColors().textColor);
	     	  }
	     	  
	     	  highlightLabel(tv);
          }
	   }
	   
	   @Override
	   public void destroyItem(ViewGroup container, int position, Object object) {
		   // Drops this position's label and both page image entries, so later selectPage and
		   // reloadPageImage calls skip the destroyed item.
		   if (pageViews.get(position) != null) {
			   pageViews.remove(position);
		   }
	
		   Page leftPage = pagePairs.get(position).getLeft();
		   if (leftPage != null) {
			   if (imageViews.get(leftPage.getId()) != null) {
				   imageViews.remove(leftPage.getId());
			   }
		   }
		   
		   Page rightPage = pagePairs.get(position).getRight();
		   if (rightPage != null) {
			   if (imageViews.get(rightPage.getId()) != null) {
				   imageViews.remove(rightPage.getId());
			   }
		   }
		   
		   ((VelocityViewPager) container).removeView((View) object);
	   }
	   
	   /**
	    * Reloads only when a live image view is registered for the page id. Pages not currently
	    * shown are loaded when instantiateItem creates their item.
	    */
	   public void reloadPageImage(Page page)
	   {
		   if (imageViews.containsKey(page.getId())) {
			   ImageView imageView = imageViews.get(page.getId());
			   if (imageView != null) { imageLoader.load(page, imageView);}
		   }
	   }
	   
	   @Override
	   public boolean isViewFromObject(View view, Object object) {
		   return view == ((View) object);
	   }
	   
	   @Override
	   public int getCount() {
	       // One pager item per PagePair.
	       return pagePairs.size();
	   }
}
