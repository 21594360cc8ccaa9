/*
 * Builds an auto-rotating image banner: a ViewPager with a row of indicator dots. The constructor
 * sets the pager height to 1.2 times the screen width and creates the Handler that drives the
 * rotation. setimage then makes one page per image name, loads each bitmap asynchronously, adds
 * one dot per page to the ViewGroup, installs the adapter and page listener, and starts a 2500 ms
 * advance loop. The page listener keeps the dots in step with the selected page and wraps the
 * pager at its ends. The loop and the listener share the pager, the tips array and the handler.
 */
package com.dorvanor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvanor.utils.AsyncBitmapLoader;
import com.dorvanor.tang.set.source.ViewPageAdapter;

import java.util.ArrayList;

public class Setguanggao {
	private Handler handler ;
	private Context context;
	private ViewPager vp;
	private ViewGroup vg;
	private ViewPageAdapter vpadapter;
	private Runnable viewpagerRunnable;
	/**
	 * One indicator dot per page, rebuilt by each setimage call and read by setImageBackground
	 * when the selected page changes.
	 */
	private ImageView[] tips;
	public AsyncBitmapLoader bitmaploader = new AsyncBitmapLoader();
	private ArrayList<View> viewlist = new ArrayList<View>();
public Setguanggao(Context ct,ViewPager vp,ViewGroup vg){
	this.context = ct;
	this.vp = vp;
	this.vg = vg;
	// getpx casts the context to Activity, so the constructor needs an Activity context. The
	// no-argument Handler binds to the constructing thread's Looper, which is where the rotation
	// later runs.
	int height=(int)getviewpagerheight();
	setsize(vp, height);
		 handler = new Handler();
}
public void setsize(View viewPager,int height)
{
// The cast requires the pager's parent to be a RelativeLayout; params from any other parent type
// throw ClassCastException.
RelativeLayout.LayoutParams laParams=(RelativeLayout.LayoutParams) viewPager.getLayoutParams();
laParams.height=height;
viewPager.setLayoutParams(laParams);
}
public int changesize(float h){

	final float scale = context.getResources().getDisplayMetrics().density;
	// Converts dp to pixels, adding 0.5 so the int cast rounds to nearest: 7 dp at density 1.5
	// gives 10.5 + 0.5 = 11.
	int size = (int) (h *scale +0.5f);
	return size;	
}
//首先获得手机的像素尺寸
public int[] getpx(){
	int[] px = new int[2];
	DisplayMetrics dm = new DisplayMetrics();
	((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);   
	// 屏幕宽度（像素）   
	int width = dm.widthPixels;  
	// 屏幕高度（像素）  
	int height = dm.heightPixels;
	// Index 0 holds the height and index 1 the width.
	px[0]=height;
	px[1]=width;
	return px;
}
//根据手机像素确定布局大小	
public float getviewpagerheight(){
	// Index 1 is the screen width, so a 720 px wide screen gives an 864 px tall banner.
	float vh= (float) (getpx()[1]*1.2);
	return vh;
}
public void setimage(String uri,String[] url){
	
	// A non-null adapter means setimage ran before, so old pages, dots and views are cleared.
	if (vp.getAdapter()!=null) {
		vp.removeAllViews();
		vg.removeAllViews();
		viewlist.clear();
	}
		for(int i=0; i<url.length; i++){
				View view1 = LayoutInflater.from(context).inflate(R.layout.viewpagerimage, null);
				ImageView image =(ImageView)view1.findViewById(R.id.imageview);
				// Each image loads asynchronously. The callback sets the bitmap and stretches it
				// with FIT_XY to fill the page.
				bitmaploader.loadBitmap(uri,context,image, url[i], new AsyncBitmapLoader.ImageCallBack() {
					
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap) {
						imageView.setImageBitmap(bitmap);
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				});
				viewlist.add(view1);

		}
		tips=new ImageView[url.length];
        for(int i=0;i<tips.length;i++) {  
            ImageView imageView=new ImageView(context);
            // Dots are a fixed 10 by 10 pixels, not converted through changesize. The first dot
            // starts focused to match page 0, which is selected below.
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(10, 10);
            imageView.setLayoutParams(params);
            tips[i]=imageView;  
            if(i==0){  
                tips[i].setBackgroundResource(R.drawable.page_indicator_focused);  
            }  
            else {  
                tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);  
            }  
            vg.addView(imageView);  
        }  
		vpadapter=new ViewPageAdapter(viewlist);
		vpadapter.notifyDataSetChanged();
		vp.setAdapter(vpadapter);
		initlistener();
		vp.setCurrentItem(0);
		// Each call replaces the auto-advance loop of the call before.
		initRunnable();
}
//ViewPager 的监听事件

private void initlistener() {  
    vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
            boolean isScrolled=false;  
             @Override  
                  public void onPageScrollStateChanged(int State) {  
                 // Settling marks a real page change.
                 switch (State) {  
                  case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中  
                       isScrolled= false;  
                     break;  
                  case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中  
                        isScrolled =true;    	    
                     break;  
                   case ViewPager.SCROLL_STATE_IDLE:  
                        
                    // An idle state with no settling since the last drag wraps the pager. With 3
                    // pages, ending on page 2 jumps to 0, and ending on page 0 jumps to 2.
                    if ( vp.getCurrentItem()==vp.getAdapter().getCount() -1 &&  
                              !isScrolled) {  
                    	vp.setCurrentItem(0);  
                   } else if ( vp.getCurrentItem()==0 &&  !isScrolled) {  
                      vp.setCurrentItem( vp.getAdapter().getCount()-1);  
                   }  
                 }  
              }  
             @Override  
         public void onPageScrolled(int arg0, float arg1, int arg2) {  
                 
              }  
             @Override  
                public void onPageSelected(int position) {  
                 setImageBackground(position);  
              }  
         });  
  
}  
private void setImageBackground(int selectItems){  
        for (int i = 0; i < tips.length; i++) {  
            if (i == selectItems) {  
                tips[i].setBackgroundResource(R.drawable.page_indicator_focused);  
            } else {  
                tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);  
            }  
        }   
}  

private void initRunnable() {  
     handler.removeCallbacks(viewpagerRunnable);
     viewpagerRunnable=new Runnable() {  
                  @Override  
              public void run() {  
           	// Advances one page and wraps to 0 after the last page, then reposts itself every 2500
           	// ms, until the screen finishes.
           	if (((Activity) context).isFinishing()) return;
           	int nowIndex= vp.getCurrentItem();  
                  // The count is read on every tick, so the loop follows the adapter installed by
                  // the latest setimage. With 4 pages, index 3 gives 3 + 1 >= 4 and the pager
                  // returns to 0.
                  int count= vp.getAdapter().getCount();   
           	     if(nowIndex+1>=count)   
           		 {  
           	    	 vp.setCurrentItem(0);  
           	     }  else {    
           		 vp.setCurrentItem(nowIndex+1);  
           	}  
          handler.postDelayed(viewpagerRunnable, 2500);  
       }  
  };  
          handler.postDelayed(viewpagerRunnable, 2500);  
 }   
}
