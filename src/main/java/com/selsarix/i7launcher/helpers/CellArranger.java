/*
 * Rearranges a launcher grid stored as a list of rows, where each row is a list of AppCategory
 * cells. A cell with more than one app is a folder, a cell with one app is a single icon, and a
 * cell with no apps is empty. arrangeCells first merges apps into named folders. It then reorders
 * the grid by finding target cells and calling swapCells, which exchanges the app lists and names
 * of two cells. A Point's x is the row index and its y is the position within the row.
 */
package com.selsarix.i7launcher.helpers;

import android.graphics.Point;

import com.selsarix.i7launcher.categories.PlayStoreFetcher;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CellArranger {

	/**
	 * The grid starts at row 2; row 1 only receives apps moved by moveAppToConstantPage. Steps run in
	 * order: group into folders, close gaps, put folders before single apps, sort folders, pull
	 * top apps out.
	 */
	public static void arrangeCells(Map<String, String> groupsMap, ArrayList<ArrayList<AppCategory>> groups) {
		
		// Maps each folder name to the first cell that carried it. That cell becomes the folder,
		// and each later cell with the same name gives its first app to it, which usually leaves
		// that cell empty. A package missing from groupsMap yields a null name, and HashMap
		// accepts null as a key, so all such apps are merged into one cell as well.
		Map<String, AppCategory> newGroups = new HashMap<>();
        // first enumerate the folders that should be created
        for (int i = 2; i < groups.size(); i++)
            for (AppCategory category : groups.get(i))
                if (category.apps.size() > 0 && category.apps.get(0).viewType == 0 && !category.apps.get(0).isHeaderItem) {

                    AppInfo appInfo = category.apps.get(0);
                    if (appInfo == null)
                        continue;

                    String newFolderName = groupsMap.get(appInfo.packageName);

                    appInfo.itemType = newFolderName;

                    if (newGroups.get(newFolderName) == null) {
                        Logger.logDebug("Create new folder: " + newFolderName);
                        newGroups.put(newFolderName, category);
                        category.setName(newFolderName);
                    } else if (category.apps.size() > 0) {
                    	AppInfo removed = category.apps.remove(0);
                        newGroups.get(newFolderName).apps.add(removed);
                    }
                }
        
        // Closes gaps by moving the last non-empty cell into a gap that has content after it,
        // repeating until every empty cell sits at the tail. With cells A,_,_,B,C, index 2 takes C
        // to give A,_,C,B,_, and then index 1 takes B to give A,B,C,_,_. The moved cells do not
        // keep their order.
        while (findEmptyCellFrom(groups, 2) != null) {
        	Point emptyCell = findEmptyCellFrom(groups, 2);
        	Point cellToSpill = findLastNonEmptyCell(groups);
        	swapCells(cellToSpill, emptyCell, groups);
        }
        
        // Each pass swaps the first single-app cell that has a folder after it with the last
        // folder. The loop ends once all folders precede all single apps, and empty cells count as
        // neither.
        while (findSingleItemCell(groups) != null) {
        	Point firstSingleCell = findSingleItemCell(groups);
        	Logger.logDebug("getFirstCellNotFolder ====" + firstSingleCell);
        	Point lastMultiItemCell = findLastMultiItemCell(groups);
        	swapCells(firstSingleCell, lastMultiItemCell, groups);
        }

        // 2. sort folders -----------------------------
        String[] sortOrder = PlayStoreFetcher.CATEGORIES_ALL;
        // Folders are swapped into row 2 at positions 0, 1, 2 and so on, in the order of the
        // category list. swapCells ignores a position past the end of row 2, so only that row
        // receives sorted folders, even though nextFreeCell keeps counting.
        int nextFreeCell = 0;
        for (String folderName : sortOrder) {
            Point cellToSwap = findFolderCell(groups, folderName);
            if (cellToSwap != null) {
                Point newCell = new Point(2, nextFreeCell);
                swapCells(cellToSwap, newCell, groups);
                Logger.logDebug("Swap folder: " + folderName + " to position: " + nextFreeCell);
                nextFreeCell++;
            }
        }

        // 3. bring top apps   --------------------------
        if (!moveAppToConstantPage("com.whatsapp", groups))
        if (!moveAppToConstantPage("com.tencent.mm", groups))
        if (!moveAppToConstantPage("jp.naver.line.android", groups))
            moveAppToConstantPage("com.viber.voip", groups);

        // This chain and the one above each stop at the first package that is found, so at most
        // one app from each chain reaches row 1.
        if (!moveAppToConstantPage("com.facebook.katana", groups))
        if (!moveAppToConstantPage("com.instagram.android", groups))
        if (!moveAppToConstantPage("com.twitter.android", groups))
            moveAppToConstantPage("com.snapchat.android", groups);

    }

    /**
     * Looks for the package only in rows 2 onward, in cells whose first app has viewType 0, and
     * moves it into the first empty cell of row 1. Returns true as soon as the package is found,
     * even when row 1 is full and the app stays where it is. The method returns right after the
     * removal, so the loop over that list does not continue.
     */
    private static boolean moveAppToConstantPage(String appPackageToMove, ArrayList<ArrayList<AppCategory>> groups) {
        for (int i = 2; i < groups.size(); i++)
            for (AppCategory category : groups.get(i))
                if (category.apps.size() > 0 && category.apps.get(0).viewType == 0) {
                    for (AppInfo appInfo : category.apps)
                        if (appInfo.packageName.equals(appPackageToMove)) {
                            Point firstFreeCell = findEmptyCell(groups, 1);
                            if (firstFreeCell != null) {
                                category.apps.remove(appInfo);
                                groups.get(firstFreeCell.x).get(firstFreeCell.y).apps.add(appInfo);
                            }
                            return true;
                        }
                }
        return false;
    }


    /**
     * Returns the first single-app cell in rows 2 onward, but only if a cell with more than one
     * app is seen after it. Otherwise it returns null.
     */
    private static Point findSingleItemCell(ArrayList<ArrayList<AppCategory>> groups) {
        boolean singleFound = false;
        Point singleCell = new Point(0, 0);
        for (int i = 2; i < groups.size(); i++)
            for (AppCategory category : groups.get(i)) {
                if (singleFound && category.apps.size() > 1)
                    return singleCell;
                if (!singleFound && category.apps.size() == 1) {
                    singleFound = true;
                    singleCell = new Point(i, groups.get(i).indexOf(category));
                }

            }
        return null;
    }

    /**
     * Scans backward from the last row down to row 0 and returns the last cell holding more than
     * one app, or null if there is none.
     */
    private static Point findLastMultiItemCell(ArrayList<ArrayList<AppCategory>> groups) {
        for (int i = groups.size() - 1; i >= 0; i--)
            for (int j = groups.get(i).size() - 1; j >= 0; j--)
                if (groups.get(i).get(j).apps.size() > 1)
                    return new Point(i, j);
        return null;
    }

    /**
     * Searches every row from row 0 for a cell that holds more than one app and whose name equals
     * folderName. A null folderName never matches.
     */
    public static Point findFolderCell(ArrayList<ArrayList<AppCategory>> groups, String folderName) {
        if (folderName != null)
            for (int i = 0; i < groups.size(); i++)
                for (int j = 0; j < groups.get(i).size(); j++) {
                    AppCategory category = groups.get(i).get(j);
                    if (category.apps.size() > 1)
                        if (category.getName() != null && category.getName().equals(folderName))
                            return new Point(i, j);
                }
        return null;
    }


    /**
     * Swaps only the apps list and the name, so each AppCategory object stays in its slot and its
     * other fields are unchanged. A null point, or an index past the end of groups or of a row,
     * makes the call return without changes.
     */
    public static void swapCells(Point firstCell, Point secondCell, ArrayList<ArrayList<AppCategory>> groups) {
        if (firstCell == null || secondCell == null)
            return;
        if (secondCell.x >= groups.size() || firstCell.x >= groups.size())
            return;
        if (secondCell.y >= (groups.get(secondCell.x).size()) || firstCell.y >= (groups.get(firstCell.x).size()))
            return;

        AppCategory secondCategory = groups.get(secondCell.x).get(secondCell.y);
        AppCategory firstCategory = groups.get(firstCell.x).get(firstCell.y);

        ArrayList<AppInfo> tempList = secondCategory.apps;
        String tempName = secondCategory.getName();
        secondCategory.apps = firstCategory.apps;
        secondCategory.setName(firstCategory.getName());
        firstCategory.apps = tempList;
        firstCategory.setName(tempName);
    }

    // _note: looks from row index
    private static Point findEmptyCellFrom(ArrayList<ArrayList<AppCategory>> groups, int rowIndex) {
        // Scans from rowIndex and returns the last empty cell in the first run of empty cells that
        // is followed by a non-empty cell. For A,_,_,B it returns index 2. Returns null when all
        // empty cells are at the tail.
        boolean emptyFound = false;
        Point emptyCell = new Point(0, 0);
        for (int i = rowIndex; i < groups.size(); i++)
            for (AppCategory category : groups.get(i)) {
                if (emptyFound && category.apps.size() > 0)
                    return emptyCell;
                if (category.apps.size() == 0) {
                    emptyFound = true;
                    emptyCell = new Point(i, groups.get(i).indexOf(category));
                }

            }
        return null;
    }

    /**
     * Returns the first empty cell in the given row only, or null when that row has none.
     */
    public static Point findEmptyCell(ArrayList<ArrayList<AppCategory>> groups, int rowIndex) {
        Point emptyCell = null;
        for (AppCategory category : groups.get(rowIndex)) {
            if (category.apps.size() == 0) {
                emptyCell = new Point(rowIndex, groups.get(rowIndex).indexOf(category));
                break;
            }

        }
        return emptyCell;
    }

    private static Point findLastNonEmptyCell(ArrayList<ArrayList<AppCategory>> groups) {
        for (int i = groups.size() - 1; i >= 0; i--)
            for (int j = groups.get(i).size() - 1; j >= 0; j--)
                if (groups.get(i).get(j).apps.size() > 0)
                    return new Point(i, j);
        return null;
    }
	
}
