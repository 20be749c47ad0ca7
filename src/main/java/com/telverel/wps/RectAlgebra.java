/*
 * Keeps a list of dirty rectangles with inclusive edges and uses a cost model to decide when to
 * merge them into one bounding box and when to keep or split them. Static helpers treat a rect
 * whose top is -1 as empty, test overlap and containment, build bounding boxes and intersections,
 * and cut one rect out of another into up to four pieces. Add grows the list and Sub removes an
 * area from it. Both compare CostValue results from RectCost, which weighs pixel count against a
 * per-row overhead taken from the width set by SetFrameBufWidth.
 */
package com.telverel.wps;

import com.telverel.util.RECT;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RectAlgebra
{
	RectAlgebra()
	{
	}
	
	/**
	 * Only top is marked; the other edges keep their values, and any rect with top -1 counts as
	 * empty for every helper here.
	 */
	public static void SetRectNull(RECT rc)
	{
		rc.top = -1;
	}
	
	public static boolean IsNullRect(RECT rc)
	{
		return (-1 == rc.top);
	}
	
	/**
	 * Grows rcInOut to the bounding box of both; an empty rcInOut is simply overwritten with rc.
	 */
	public static void MergeRect(RECT rcInOut, RECT rc)
	{
		if(IsNullRect(rcInOut))
		{
			rcInOut.left = rc.left;
			rcInOut.top = rc.top;
			rcInOut.right = rc.right;
			rcInOut.bottom = rc.bottom;
		}
		else
		{
			if(rc.left < rcInOut.left)	rcInOut.left = rc.left;
			if(rc.top < rcInOut.top)	rcInOut.top = rc.top;
			if(rc.right > rcInOut.right) rcInOut.right = rc.right;
			if(rc.bottom > rcInOut.bottom) rcInOut.bottom = rc.bottom;
		}
	}
	
	public static boolean IsSubsetRect(RECT subset, RECT superset)
	{
		return (subset.left >= superset.left
			&& subset.top >= superset.top
			&& subset.right <= superset.right
			&& subset.bottom <= superset.bottom);
	}
	
	public static boolean IsValueInRange(int x, int start, int end) 
	{
		return (start <= x && x <= end);
	}
	
	/**
	 * Edges are inclusive, so rects sharing only a border column overlap: a right edge of 9 and a
	 * left edge of 9 give IsValueInRange(9, 0, 9) true.
	 */
	public static boolean IsRectOverlap(RECT rc1, RECT rc2)
	{
		boolean bXOverlap ;
		boolean bYOverlap ;			

		// check x-overlap;
		bXOverlap = IsValueInRange(rc1.left, rc2.left, rc2.right)
				|| IsValueInRange(rc2.left, rc1.left, rc1.right);

		// check y-overlap;
		bYOverlap =IsValueInRange(rc1.top, rc2.top, rc2.bottom)
				|| IsValueInRange(rc2.top, rc1.top, rc1.bottom);
		
		return (bXOverlap && bYOverlap);
	}
	
	class SplitRectResult
	{
		RECT rectTop = new RECT(-1, -1, -1, -1); 
		RECT rectRight = new RECT(-1, -1, -1, -1);
		RECT rectBottom = new RECT(-1, -1, -1, -1);
		RECT rectLeft = new RECT(-1, -1, -1, -1);	
	}
	
	/**
	 * Writes rectOut minus rectRemoved into Result, setting a piece empty when that side leaves
	 * nothing. Top and bottom span the full width of rectOut, while left and right are clipped to
	 * the rows both share. For rectOut (0,0,99,99) and rectRemoved (20,30,49,59) as
	 * left,top,right,bottom, this gives top rows 0-29 and bottom rows 60-99. Left gets cols 0-19
	 * and right gets cols 50-99, both over rows 30-59.
	 */
	public static void SubBySplitRect(RECT rectOut, RECT rectRemoved, SplitRectResult Result)
	{
		// TOP
		if(IsValueInRange(rectRemoved.top, rectOut.top+1, rectOut.bottom))
		{
			Result.rectTop.top = rectOut.top;
			Result.rectTop.bottom = rectRemoved.top-1;
			Result.rectTop.left = rectOut.left;
			Result.rectTop.right = rectOut.right;
		}
		else
		{		
			SetRectNull(Result.rectTop);
		}
		
		// Bottom
		if(IsValueInRange(rectRemoved.bottom, rectOut.top, rectOut.bottom-1))
		{
			Result.rectBottom.top = rectRemoved.bottom+1;
			Result.rectBottom.bottom = rectOut.bottom;
			Result.rectBottom.left = rectOut.left;
			Result.rectBottom.right = rectOut.right;
		}
		else
		{		
			SetRectNull(Result.rectBottom);
		}
		
		// LEFT
		if(IsValueInRange(rectRemoved.left, rectOut.left+1, rectOut.right))
		{
			Result.rectLeft.top = Math.max(rectOut.top,	rectRemoved.top);
			Result.rectLeft.bottom = Math.min(rectOut.bottom, rectRemoved.bottom);
			Result.rectLeft.left = rectOut.left;
			Result.rectLeft.right = rectRemoved.left-1;
		}
		else
		{		
			SetRectNull(Result.rectLeft);
		}

		// Right
		if(IsValueInRange(rectRemoved.right, rectOut.left, rectOut.right-1))
		{
			Result.rectRight.top = Math.max(rectOut.top, rectRemoved.top);
			Result.rectRight.bottom = Math.min(rectOut.bottom, rectRemoved.bottom);
			Result.rectRight.left = rectRemoved.right+1;
			Result.rectRight.right = rectOut.right;
		}
		else
		{		
			SetRectNull(Result.rectRight);
		}
	}
	
	/**
	 * Writes the intersection into rcInOut, taking each edge from whichever rect has that edge
	 * inside the other's span; (0,0,9,9) and (5,5,14,14) yield (5,5,9,9). With no overlap it
	 * returns false and leaves rcInOut as it was.
	 */
	public static boolean OverlapRects(RECT rcInOut, RECT rc1, RECT rc2)
	{
		boolean bRet ;

		// check overlap;
		bRet = IsRectOverlap(rc1, rc2);
		if(!bRet) return false;

		if(IsValueInRange(rc1.left, rc2.left, rc2.right))		rcInOut.left = rc1.left;
		if(IsValueInRange(rc2.left, rc1.left, rc1.right))		rcInOut.left = rc2.left;
		if(IsValueInRange(rc1.top, rc2.top, rc2.bottom))		rcInOut.top = rc1.top;
		if(IsValueInRange(rc2.top, rc1.top, rc1.bottom))		rcInOut.top = rc2.top;
		if(IsValueInRange(rc1.right, rc2.left, rc2.right))	rcInOut.right = rc1.right;
		if(IsValueInRange(rc2.right, rc1.left, rc1.right))	rcInOut.right = rc2.right;
		if(IsValueInRange(rc1.bottom, rc2.top, rc2.bottom))	rcInOut.bottom = rc1.bottom;
		if(IsValueInRange(rc2.bottom, rc1.top, rc1.bottom))	rcInOut.bottom = rc2.bottom;

		return true;
	}
	
	/**
	 * Counts pixels with inclusive edges, so (0,0,9,9) gives 10*10 = 100.
	 */
	public static int Area(RECT rc)
	{
		return (rc.bottom-rc.top+1)*(rc.right-rc.left+1);
	}  
	
  private List<RECT> m_listRect = new ArrayList<RECT>();
	/**
	 * Adds width/128 to every row in the show cost; the default 1024 adds 8.
	 */
	private int m_nFrameBufWidth = 1024;
	
	public void SetFrameBufWidth(int nFrameBufWidth)
	{
		m_nFrameBufWidth = nFrameBufWidth;
	}
	
	/**
	 * rect itself is enlarged by a merge, so the caller's object changes. After each merge the
	 * scan restarts from the head, since the larger rect may now cover or merge with entries
	 * already passed.
	 */
	public void Add(RECT rect)
	{
		ListIterator<RECT> li;
		li = m_listRect.listIterator(0);
		RECT r;
				
		while(li.hasNext()) 
		{   
		    r = li.next();
		    
			// if the new rect is covered by a certain rect;
			if(IsSubsetRect(rect, r))  return;

			// if a certain rect is entirely inside the "rect";
			if(IsSubsetRect(r, rect)) 
			{ 
			   li.remove();
			   continue;
			}
			
			// check merging cost;
			if(MergedCost(rect, r).lessThan(SeparatedCost(rect, r)))
			{
				// With width 1024, two 10x10 rects side by side cost 200 pixels and 280 show units
				// merged, against (100+100)*2 = 400 and (180+180)*2 = 720 apart. The product
				// 200/400 * 280/720 is about 0.19, below 1, so they merge.
				MergeRect(rect, r);
				li.remove();
				li = m_listRect.listIterator(0);
			}
		}

		// append to the dirty-rect list;
		m_listRect.add(rect); 
	}
		
	/**
	 * An overlapping entry is dropped if rect covers it, otherwise cut into pieces. The pieces
	 * replace it when their scaled cost beats its own; otherwise it shrinks to the bounding box of
	 * the pieces.
	 */
	public void Sub(RECT rect)
	{
		SplitRectResult Result;
		ListIterator<RECT> li;
		li = m_listRect.listIterator(0);
		RECT r;
		
		while(li.hasNext()) 
		{   
		    r = li.next();
			
			// if the two rectanges do not overlap;
			if(!IsRectOverlap(r, rect))
				continue;

			// if r is entirely inside the "rect";
			if(IsSubsetRect(r, rect))
			{
				li.remove();
				continue;
			}

			// fresh pieces for each entry, since the pieces kept below are stored in the list
			Result = new SplitRectResult();
			SubBySplitRect(r, rect, Result);

			// if merged-cost is smaller, discard this rosolution;
			if(SeparatedCost(Result).lessThan(RectCost(r)))
			{
				// r is replaced by all of its pieces
				li.remove();
				// li.add inserts before the cursor, so this loop does not visit the new pieces.
				if(!IsNullRect(Result.rectTop))		li.add(Result.rectTop);
				if(!IsNullRect(Result.rectLeft))	li.add(Result.rectLeft);
				if(!IsNullRect(Result.rectRight))	li.add(Result.rectRight);
				if(!IsNullRect(Result.rectBottom))	li.add(Result.rectBottom);
			}
			else
			{
				// r is edited in place: emptied, then grown to the bounding box of the non-empty
				// pieces.
				SetRectNull(r);
				if(!IsNullRect(Result.rectTop))	MergeRect(r,Result.rectTop);
				if(!IsNullRect(Result.rectLeft)) {MergeRect(r, Result.rectLeft);
				}
				if(!IsNullRect(Result.rectRight))	MergeRect(r, Result.rectRight);
				if(!IsNullRect(Result.rectBottom))	MergeRect(r, Result.rectBottom);
			}
		}
	}
	
	
	/**
	 * Returns at once if an entry already covers rect, removes entries that rect covers, then
	 * appends rect.
	 */
	public void Join(RECT rect)
	{
		SplitRectResult Result = new SplitRectResult();
		
		ListIterator<RECT> li;
		li = m_listRect.listIterator(0);
		RECT r;
		
		while(li.hasNext()) 
		{   
		     r = li.next();
			// if the new rect is covered by a certain rect;
			if(IsSubsetRect(rect, r)) return;

			// if a certain rect is entirely inside the "rect";
			if(IsSubsetRect(r, rect))
			{ 
			    li.remove();
			}
		}
		
        while(li.hasNext()) 
		{   
		     r = li.next();
		     
			// if the two rectanges do not overlap;
			if(!IsRectOverlap(rect, r)) continue;

			SubBySplitRect(r, rect, Result);

			if(!IsNullRect(Result.rectTop))		li.set(Result.rectTop);
			if(!IsNullRect(Result.rectLeft))	li.set(Result.rectLeft);
			if(!IsNullRect(Result.rectRight))	li.set(Result.rectRight);
			if(!IsNullRect(Result.rectBottom))	li.set(Result.rectBottom);
		}
		m_listRect.add(rect);  
	}
	
	public void Clear()
	{ 
		m_listRect.clear(); 
	}
	
 	/**
 	 * Returns the stored list itself, so the caller's changes alter it.
 	 */
 	public final List<RECT> GetRectList() 
	{ 
		return m_listRect; 
	}
 	
	private class CostValue
	{
		int nTransCost;
		int nShowCost;
		CostValue()
		{
			nTransCost = 0;
	        nShowCost = 0;
		}
		/**
		 * Compares by the product of the transmission and show ratios, so a lower pixel count can
		 * outweigh a higher show cost; val's costs are the divisors.
		 */
		boolean lessThan(CostValue val)
		{
			return ((1.0f*nTransCost)/val.nTransCost) * (nShowCost)/val.nShowCost  < 1.0f;
		}
	}
	
 
	/**
	 * For a 10x10 rect with width 1024: transmission 100, show (10+8)*10 = 180.
	 */
	private CostValue RectCost(RECT rc)
	{
		CostValue ret = new CostValue();	
		int nWidth = rc.right - rc.left + 1;
		int nHeight = rc.bottom - rc.top + 1;

		// Calculate transmission cost;
		ret.nTransCost = nWidth * nHeight;

		// Calculate showing cost;
		int nScanShowCost = nWidth + m_nFrameBufWidth/128;
		ret.nShowCost = (nScanShowCost * nHeight);
	
		return ret;
	}
	
 	private CostValue MergedCost(RECT rect1, RECT rect2)
	{
		// the bounding box is built in a copy; rect1 itself is left as it is
		RECT rcMerged = new RECT(rect1.left, rect1.top, rect1.right, rect1.bottom);
		MergeRect(rcMerged, rect2);		
		return RectCost(rcMerged);
	}
	
	/**
	 * Doubles the summed cost of both rects, which tilts the comparison toward one merged box.
	 */
	private  CostValue SeparatedCost(RECT rect1, RECT rect2)
	{
		CostValue ret = new CostValue();;
		CostValue val1, val2;
		val1 = RectCost(rect1);
		val2 = RectCost(rect2);
		ret.nTransCost = (val1.nTransCost + val2.nTransCost) * 2;
		ret.nShowCost = (val1.nShowCost + val2.nShowCost) * 2;
		return ret;
	}
     
	/**
	 * Sums the pieces' costs and multiplies by their count: two pieces double the sum, four
	 * quadruple it, and with no pieces both costs stay 0.
	 */
	private CostValue SeparatedCost(SplitRectResult Result)
	{
		CostValue ret = new CostValue();
		CostValue val = new CostValue();
		int nRectCount = 0;
		
		if(!IsNullRect(Result.rectTop))
		{	val  = RectCost(Result.rectTop);
			ret.nTransCost += val.nTransCost;
			ret.nShowCost += val.nShowCost;
			nRectCount++;
		}
		if(!IsNullRect(Result.rectLeft))
		{	val  = RectCost(Result.rectLeft);
			ret.nTransCost += val.nTransCost;
			ret.nShowCost += val.nShowCost;
			nRectCount++;
		}
		if(!IsNullRect(Result.rectRight))
		{   val  = RectCost(Result.rectRight);
			ret.nTransCost += val.nTransCost;
			ret.nShowCost += val.nShowCost;
			nRectCount++;
		}
		if(!IsNullRect(Result.rectBottom))
		{   val  = RectCost(Result.rectBottom);
			ret.nTransCost += val.nTransCost;
			ret.nShowCost += val.nShowCost;
			nRectCount++;
		}
			
		// scale the summed cost by the number of split rects;
		ret.nTransCost *= nRectCount;
	    ret.nShowCost *= nRectCount;

		return ret;
	}
 
}
