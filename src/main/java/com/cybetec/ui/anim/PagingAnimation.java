/*
 * Chooses and runs the transition between an outgoing and an incoming page container, then calls
 * the listener once everything has finished. The constructor picks an animation kind from the
 * pages' types and animation codes. It sorts the main page views and the visible pop pages into
 * bottom lists (animated by the main transition), top lists (not animated here) and pop lists with
 * their own animations, then starts the first phase. A counter guarded by mResetSyncObject counts
 * running animations. The completion that first brings it to zero runs firstLauncher, which
 * removes the outgoing views and animates the remaining incoming pop pages; the next zero runs
 * secondLauncher to notify the listener.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.ui.Environment;
import com.cybetec.ui.NormalPageContainer;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.CompleteListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PagingAnimation {
	/**
	 * Each started animation increments the counter and each completion decrements it; the
	 * runnable passed to the decrement that reaches zero is run.
	 */
	private final Object mResetSyncObject = new Object();
	private int mResetCounter;
	public final static int DIRECTION_NONE = -1;

	public final static int DIRECTION_LEFT = 0;

	public final static int DIRECTION_RIGHT = 1;

    public PagingAnimation(final FrameLayout container,
                           NormalPageContainer incomingPage,
                           NormalPageContainer outgoingPage,
                           boolean useDefaultAnimation,
                           int direction,
                           final int duration,
                           boolean checkApplication,
                           final CompleteListener listener) {
        final Context context = container.getContext();
        final Environment e = Environment.getInstance();
		// without an outgoing page there's no animation
		if (outgoingPage == null) {
			// The listener is called at once on the caller's thread, without posting.
			if (listener != null) listener.complete();
			return;
		}

		// bothPop needs the incoming page to have type 1 and the same id as the outgoing page; the
		// outgoing page's type is not checked.
		boolean bothNormalPage = incomingPage.getPage().m.type == 0 &&
				outgoingPage.getPage().m.type == 0;
		boolean bothPop = false;
		if (incomingPage.getPage().m.type == 1 &&
				incomingPage.getPage().m.id == outgoingPage.getPage().m.id) {
			bothPop = true;
		}

		int openAni = 0, closeAni = 0;
		boolean usePageCurl = false;
		boolean useFlip = false;
		boolean mainPageMove = false;
		boolean useZoomFade_mapp = false;
		boolean useZoomFade_popup = false;
		// For mixed page kinds, the open resource comes from the incoming page and the close resource
		// from the outgoing page, and direction is forced to DIRECTION_LEFT.
		if (!bothNormalPage && !bothPop && !useDefaultAnimation) {
			// The checks run in order and the first match wins: open code 4 selects page curl, 1
			// the flip and 13 an opening zoom-fade. Close code 13 selects a closing zoom-fade only
			// when none of these match.
			if (incomingPage.getPage().m.openAnimation == 4) {
				usePageCurl = true;
			} else if (incomingPage.getPage().m.openAnimation == 1) {
				useFlip = true;
			} else if (incomingPage.getPage().m.openAnimation == 13) {
				useZoomFade_mapp = true;
			} else if (outgoingPage.getPage().m.closeAnimation == 13) {
				useZoomFade_popup = true;
			}
			
			openAni = PageAnimationLauncher.createOpenAnimation(incomingPage.getPage(), checkApplication);
			closeAni = PageAnimationLauncher.createCloseAnimation(outgoingPage.getPage(), checkApplication);
			direction = DIRECTION_LEFT;
		} else {
			// For two normal pages or the same pop page, the incoming page's paging code picks
			// both resources, and direction keeps the caller's value.
			int pagingAnimation = incomingPage.getPage().getPagingAnimation();
			if (pagingAnimation == 4) {
				usePageCurl = true;
			} else if (pagingAnimation == 1) {
				useFlip = true;
			}
			
			// When mainPageMove is true, the main page views go to the top lists, so the
			// bottom-level transition below gets none. For two normal pages this happens when both
			// have the same id; otherwise it happens when no direction was given.
			if (bothNormalPage) {
				mainPageMove = outgoingPage.getPage().m.id == incomingPage.getPage().m.id; 
			} else {
				mainPageMove = direction == DIRECTION_NONE;
			}

			switch (pagingAnimation) {
				case 2:
					closeAni = R.anim.zoom_out;
					openAni = R.anim.zoom_in;
					break;
				case 3:
					closeAni = R.anim.fade_out;
					openAni = R.anim.fade_in;
					break;
				case 0:
					if (direction == DIRECTION_RIGHT) {
						closeAni = R.anim.scroll_right_out;
						openAni = R.anim.scroll_left_in;
					} else {
						closeAni = R.anim.scroll_left_out;
						openAni = R.anim.scroll_right_in;
					}
					break;

				// Only one of the two pages moves, and -1 is passed on as the resource for the
				// other.
				case 7:
					if (direction == DIRECTION_RIGHT) {
						// outgoing page slides away above the incoming one
						outgoingPage.bringToFront();
						closeAni = R.anim.scroll_right_out;
						openAni = -1;
					} else {
						closeAni = -1;
						openAni = R.anim.scroll_right_in;
					}
					break;

				default:
					closeAni = -1;
					openAni = -1;
					break;
			}
		}

		mResetCounter = 0;
		final List<BasePageContainerView> topInViews = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> topInAnimViews = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> bottomInViews = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> topOutViews = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> topOutAnimViews = new ArrayList<BasePageContainerView>();
		final List<BasePageContainerView> bottomOutViews = new ArrayList<BasePageContainerView>();
		
		// handle main page
		if (mainPageMove) {
			topInViews.add(incomingPage.getPageView());
			topOutViews.add(outgoingPage.getPageView());
		} else {
			bottomInViews.add(incomingPage.getPageView());
			bottomOutViews.add(outgoingPage.getPageView());
		}
		
		// find same pop pages between each other.
		Set<Integer> sameIds = new HashSet<Integer>();
		for(BasePageContainerView inView : incomingPage.getVisiblePopPages()) {
			int inId = inView.getPage().m.id;
			for(BasePageContainerView outView : outgoingPage.getVisiblePopPages()) {
				if (outView.getPage().m.id == inId) {
					sameIds.add(inId);
				}
			}
		}
		
		// handle incoming pop places
		for(BasePageContainerView inView : incomingPage.getVisiblePopPages()) {
			// Shared pop pages and those with open code 5 go to topInViews whatever mainPageMove
			// is. Every other incoming pop page goes to topInAnimViews, which are hidden now and
			// animated in only after the main transition.
			if (sameIds.contains(inView.getPage().m.id)) {
				topInViews.add(inView);
			} else {
				if (inView.getPage().m.openAnimation == 5) {
					if (mainPageMove) {
						topInViews.add(inView);
					} else {
						topInViews.add(inView);
					}
				} else {
					topInAnimViews.add(inView);
				}
			}
		}		
		
		// handle outgoing pop places
		for(BasePageContainerView outView : outgoingPage.getVisiblePopPages()) {
			// The outgoing side mirrors this with the close code; pop pages with their own close
			// animation go to topOutAnimViews and run alongside the main transition.
			if (sameIds.contains(outView.getPage().m.id)) {
				topOutViews.add(outView);
			} else {
				if (outView.getPage().m.closeAnimation == 5) {
					if (mainPageMove) {
						topOutViews.add(outView);
					} else {
						topOutViews.add(outView);
					}
				} else {
					topOutAnimViews.add(outView);
				}				
			}
		}
		
		// Posting makes the listener run on the container's thread after the current work.
		final Runnable secondLauncher = new Runnable() {
			@Override
			public void run() {
				container.post(new Runnable() {
					@Override
					public void run() {
						// fire listener after animation.
						if (listener != null) listener.complete();
					}
				});				
			}
		};
		
		final Runnable firstLauncher = new Runnable() {
			@Override
			public void run() {
				container.post(new Runnable() {
					@Override
					public void run() {
						// Every visible outgoing view, whether top or animated, is removed only
						// after the first phase has ended.
						container.removeView(outgoingPage);
						for(BasePageContainerView popPage : outgoingPage.getVisiblePopPages()) {
							container.removeView(popPage);
						}
						// need one more increment to prevent calling runnable
						incrementCounter();
						for (final BasePageContainerView inView : topInAnimViews) {
			        		inView.setVisibility(View.VISIBLE);
			        		incrementCounter();
			        		
			        		int openAnimation = PageAnimationLauncher.createOpenAnimation(inView.getPage());
			        		Animation animIn = PageAnimationLauncher.createAnimation(context, openAnimation, duration);
			        		
			        		PageAnimationLauncher.startAnimationForView(inView, 
			        				animIn, new CompleteListener() {
									
									@Override
									public void complete() {
										decrementCounter(secondLauncher);
									}
								});
			        	}			
						
						// Releases the guard: with no topInAnimViews this brings the counter to
						// zero at once and the listener is posted; otherwise the last open
						// animation to finish does so.
						decrementCounter(secondLauncher);
					}
				});
			}
		};
		
		// This guard count is held while the first phase starts, so a completion that fires at
		// once cannot reach zero before every animation is counted. Example: a flip plus one
		// outgoing pop animation counts 1, 2, 3, then 2 after the release at the end, and the two
		// completions bring it to 0.
		incrementCounter();
		
        // These are hidden before the main transition, so they appear only when firstLauncher
        // animates them in.
        for (final BasePageContainerView v : topInAnimViews) {
            v.setVisibility(View.INVISIBLE);
        }

		// run the main page animation
        if (useFlip) {
        	incrementCounter();
        	FlipAnimationProcess.start(container, bottomInViews, bottomOutViews, direction,
    				new CompleteListener() {
    					
    					@Override
    					public void complete() {
    						decrementCounter(firstLauncher);
    					}
    				}, 
    				e.width, 
    				e.height);
        } else if ((useZoomFade_mapp || useZoomFade_popup) && bottomInViews.size() == 1 && bottomOutViews.size() == 1) {
        	incrementCounter();
        	ZoomFadeAnimationProcess zoomFade = new ZoomFadeAnimationProcess(bottomInViews.get(0), bottomOutViews.get(0), 
        			duration, new CompleteListener() {
						
						@Override
						public void complete() {
							decrementCounter(firstLauncher);
						}
					});
        	if (useZoomFade_mapp)
        		zoomFade.startOpenAnimation();
        	else
        		zoomFade.startCloseAnimation();
        } else if (usePageCurl) {
        	incrementCounter();
        	PageAnimationProcess.start(container, bottomInViews, bottomOutViews, direction,
    				duration, new CompleteListener() {
    					
    					@Override
    					public void complete() {
    						decrementCounter(firstLauncher);
    					}
    				}, 
    				e.width, 
    				e.height);
        } else {
        	// handle bottom level places
            for(final BasePageContainerView v : bottomOutViews) {
            	// Each bottom view is counted separately; with both lists empty nothing is added
            	// here.
            	incrementCounter();
            	
        		Animation animOut = PageAnimationLauncher.createAnimation(context, closeAni, duration);
        		
        		PageAnimationLauncher.startAnimationForView(v, 
        				animOut, 
        				new CompleteListener() {
							
							@Override
							public void complete() {
								decrementCounter(firstLauncher);
							}
						});
        	}
            
            for (final BasePageContainerView v : bottomInViews) {
            	incrementCounter();

        		Animation animIn = PageAnimationLauncher.createAnimation(context, openAni, duration);
        		
        		PageAnimationLauncher.startAnimationForView(v, 
        				animIn, 
        				new CompleteListener() {
							
							@Override
							public void complete() {
								decrementCounter(firstLauncher);
							}
						});
        	}
        }	        	
        	
        // handle outgoing pop pages with their own close animation
    	for(final BasePageContainerView v : topOutAnimViews) {
    		// Raised so the closing pop page draws above the main transition.
    		v.bringToFront();
    		incrementCounter();

    		Animation animOut = PageAnimationLauncher.createAnimation(context, 
    				PageAnimationLauncher.createCloseAnimation(v.getPage()),
    				duration);
    		
    		PageAnimationLauncher.startAnimationForView(v, 
    				animOut, 
    				new CompleteListener() {
						
						@Override
						public void complete() {
							// hide own view after animation finish
							v.setVisibility(View.INVISIBLE);
							decrementCounter(firstLauncher);
						}
					});
    	}    	
    	
    	// Releases the starting guard; if nothing else was counted, firstLauncher runs here
    	// immediately.
    	decrementCounter(firstLauncher);
        
    }
	
	private void incrementCounter() {
		synchronized (mResetSyncObject) {
			mResetCounter++;
		}
	}
	
	/**
	 * The check and the run happen under the same lock, so only the decrement that reaches zero
	 * runs the runnable; both launchers only post work to the container.
	 */
	private void decrementCounter(Runnable notifyRunnable) {
		synchronized(mResetSyncObject) {
			mResetCounter--;
			if (mResetCounter == 0) {
				notifyRunnable.run();
			}
		}
	}

}
