/*
 * Finds a four-direction route between map tiles with A*, then walks a tracked point (spriteX,
 * spriteY) along it while setting a sprite's facing state and walk frames. setMap must run first
 * to size every grid array from the map; the caller then marks blocked cells in walls and places
 * the start point with centerOn. Each update call runs one search while no route is in progress
 * and stores the route in path_nodes as tile pairs. moveSprite then uses followPath to step the
 * point toward the centre of each route tile in turn. Reaching the last tile, or finding that the
 * target cannot be reached, sets Settings.mode to 1.
 */
package unnamed;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
Ａ＊アルゴリズムでタイル上の経路を探索し、スプライトを経路に沿って移動させる。
*/
public class PathFinder {

	//----- 変数 -----//

	/** ゲームの座標管理などで使う */
	private MapScene map;
	
	/** 探索ごとに増やすセルのマーカー値 */
	private int ticks = 10;
	
	/** 状態:アイドル＝入力待ちなど */
	private int state_idle     = 0;
	
	/** 状態:経路が見つかった＝追跡に移行 */
	private int state_found    = 1;
	
	/** 状態:直接追跡 */
	private int state_follow   = 2;
	
	/** 状態:経路なし */
	private int state_none     = 0;
	
	/** 壁のマーカー:壁を判定していくときに使う */
	private int marker_wall    = 1;
	
	/** スプライトの現在座標 */
	public  int spriteX, spriteY;
	
	/** 壁 */
	public int[][] walls;
	
	/** オープンリスト */
	private int[] open;
	
	/** オープンリストのセルの訪問を調べるときに使う */
	private int[][] cellMarkers;
	
	/** オープンリスト上のノードＸ */
	private int[] nodesX;
	
	/** オープンリスト上のノードＹ */
	private int[] nodesY;
	
	/** 親セルのＸ */
	private int[][] cellsPrevX;
	
	/** 親セルのＹ */
	private int[][] cellsPrevY;
	
	/** 経路を探知するときに使う優先順位：移動コストを反映する */
	private int[] priority;
	
	/** セルの移動コスト：開始セルからそのセルまでのコスト（１マス10） */
	private int[][] cellCost;
	
	/** セルのヒューリスティックのコスト */
	private int[] cellHeuristic;
	
	/** 経路のノード数 */
	private int path_count     = 0;
	
	/** 追跡中の経路ノードのインデックス */
	private int path_index     = 0;
	
	/** 経路のノード：タイルＸ,Ｙの組を順に並べる */
	private int[] path_nodes;
	
	/**
	 * Starts idle so the first update() runs a search. state_idle and state_none both hold 0, so
	 * they compare equal.
	 */
	private int state = state_idle;
	
	/** 現在の目標座標 */
	public int path_targetX, path_targetY;

	/**
	 * Must be called before any search. It replaces every search array with a fresh zeroed one, so
	 * walls starts with no blocked cells and any stored route is dropped; path_index and state are
	 * left as they are. Per-node arrays are indexed by node id or heap slot, both counted from 1,
	 * and hold cols*rows+2 entries. Per-cell arrays get one spare column and one spare row.
	 */
	public void setMap(MapScene pathFind_Map) {
		
		map = pathFind_Map;
		
		int mapGrid_ColCount = map.mapCols;
		int mapGrid_RowCount = map.mapRows;
		//マップが変わるのでこれはnull
		path_nodes = null;
		//壁：
		walls = new int[mapGrid_ColCount][mapGrid_RowCount];
		//オープンリスト：経路化されるノードの数を管理し、表すのに利用
		open = new int[mapGrid_ColCount * mapGrid_RowCount + 2];
		//セル：縦横のグリッド数に１追加
		cellMarkers = new int[mapGrid_ColCount + 1][mapGrid_RowCount + 1];
		//オープンリスト上のノード：
		nodesX = new int[mapGrid_ColCount * mapGrid_RowCount + 2];
		//オープンリスト上のノードのＹ：
		nodesY = new int[mapGrid_ColCount * mapGrid_RowCount + 2];
		//親セルの位置
		cellsPrevX = new int[mapGrid_ColCount + 1][mapGrid_RowCount + 1];
		//親セルの位置
		cellsPrevY = new int[mapGrid_ColCount + 1][mapGrid_RowCount + 1];
		//経路を探知するときに利用する優先順位
		priority = new int[mapGrid_ColCount * mapGrid_RowCount + 2];
		//セルの移動コスト
		cellCost = new int[mapGrid_ColCount + 1][mapGrid_RowCount + 1];
		//セルのヒューリスティック
		cellHeuristic = new int[mapGrid_ColCount * mapGrid_RowCount + 2];
		
	}
	
	/** 経路を判定
	 * @param fromX 開始位置のＸ（ピクセル座標）
	 * @param fromY 開始位置のＹ（ピクセル座標）
	 * @param toX 目標のタイルＸ
	 * @param toY 目標のタイルＹ
	 * @param stepDistance 移動の幅 */
	private int findPath(int fromX, int fromY, int toX, int toY, int stepDistance) {
		
		// Returns the new state for update. state_found means a route was stored. state_follow is
		// returned in three cases: the start is already on the target tile with no route in
		// progress, the target is a wall, or the open list runs empty without reaching the target.
		int iSuccessorX;//継手Ｘ
		int iSuccessorY;//継手Ｙ
		int iClosedChildX;//子供Ｘ
		int iClosedChildY;//子供Ｙ
		int iOpenChildX;//子供Ｘ
		int iOpenChildY;//子供Ｙ
		int iOpenMarker;
		int iParentX;//親Ｘ
		int iParentY;//親Ｙ
		int g_CostToSuccessor;
		int iOpenIndex;
		int iOpenNode;
		boolean bValid;
		int iOpenSize;//オープンのサイズ
		
		int nodeCount = 0; //オープンリストのノード数
		int lastNodeId = 0; //最後に追加したノードの番号
		
		iSuccessorX = 0;
		iSuccessorY = 0;
		iClosedChildX = 0;
		iClosedChildY = 0;
		iOpenChildX = 0;
		iOpenChildY = 0;
		iOpenMarker = 0;
		iParentX = 0;
		iParentY = 0;
		g_CostToSuccessor = 0;
		iOpenIndex = 0;
		iOpenNode = 0;
		bValid = false;
		iOpenSize   = 0;
		
		//開始位置のタイル座標
		int fromTileX = fromX >> 4;
		// Shifting right by 4 divides by 16 and rounds down. Example: pixel 37 is tile 2.
		int fromTileY = fromY >> 4;
		
		//既に目標のタイル上にいる場合は経路を探索しない
		if(fromTileX == toX && fromTileY == toY && path_index > 0) return state_found;
		// With path_index above 0, a route is already being followed, so the state stays found.
		// With no route, follow makes update aim at the tile directly.
		if(fromTileX == toX && fromTileY == toY && path_index == 0) return state_follow;

		//壁　ＴＰは経路にならない
		if(walls[toX][toY] == marker_wall) {
			
			// A wall target is not searched. The target point becomes the start point, and update
			// then ends the walk, because the start is not on the target tile.
			path_targetX = fromX;
			path_targetY = fromY;
			//直接追跡へ
			return state_follow;
			
		}

		//ticksが1000000を超えたらセルの中身をクリアにしている
		if(ticks > 1000000) {
			
			// Markers are never cleared between searches. Once ticks passes 1000000, the marker
			// grid is reallocated as zeros and ticks restarts at 10, so old markers cannot match
			// the new values.
			cellMarkers = null;
			cellMarkers = new int[map.mapCols][map.mapRows];
			
			ticks = 10;
			
		}

		//オープンリストのマーカーは ticks - 1
		
		//マーカー値を更新
		ticks += 2;
		// Within one search, a cell marker equal to ticks means closed, ticks-1 means open, and
		// any other value means not yet reached. Adding 2 per search keeps both values above every
		// marker left by earlier searches. Example: starting from 10, the first search uses 12 for
		// closed and 11 for open.
		iOpenMarker = ticks - 1;

		//経路情報を初期化
		path_count = 0;
		path_index = 0;
		cellCost[fromTileX][fromTileY] = 0;
		
		//開始点をオープンリストに加える
		nodeCount++;
		// The start node takes node id 1 in heap slot 1, while lastNodeId stays 0. The first new
		// neighbour therefore also gets id 1, after the start has already been taken off the heap.
		open[nodeCount] = nodeCount;
		nodesX[nodeCount] = fromTileX;
		nodesY[nodeCount] = fromTileY; 

		for(;;) {
			// open listが空なら end 
			if(nodeCount == 0) {
				
				// An empty open list means every reachable cell was closed without the target ever
				// entering the list, so no route exists and update ends the walk.
				return state_follow;
				
			}

			//オープンリストの先頭を親にする
			iParentX = nodesX[open[1]];
			// open is a 1-based binary min-heap of node ids ordered by priority (cost so far plus
			// the estimate to the target). Slot 1 holds the cheapest node, which becomes the next
			// parent.
			iParentY = nodesY[open[1]];

			//親セルのMarkerを現在のticksの値に設定。closeリストに
			cellMarkers[iParentX][iParentY] = ticks;

			//priority順に並べ替え
			int parentNodeIndex;
			--nodeCount;

			// The last heap entry moves into slot 1 and is sifted down in the loop below.
			open[1] = open[ 1 + nodeCount];

			iOpenIndex= 1;

			for( ; ;) {
				
				// Each pass swaps the entry with its smaller child. The >= tests also swap with a
				// child of equal priority. The loop stops once every child is strictly greater, or
				// there is no child.
				int iCurrentIndex = iOpenIndex;
				int iFirstChild;
				iFirstChild = 2 * iCurrentIndex;
				
				if((iFirstChild + 1) <= nodeCount) {
					
					if (priority[open[iCurrentIndex]] >= priority[open[iFirstChild]]) {
						
						iOpenIndex = iFirstChild;
						
					}
					
					if (priority[open[iOpenIndex]] >= priority[open[iFirstChild + 1]]) {
						
						iOpenIndex = iFirstChild + 1;
						
					}

				} else if(iFirstChild <= nodeCount) {// one child

					if(priority[open[iCurrentIndex]] >= priority[open[iFirstChild]]) {
						
						iOpenIndex= iFirstChild;
						
					}

				}
				
				if(iCurrentIndex != iOpenIndex){
					
					parentNodeIndex = open[iCurrentIndex];
					open[iCurrentIndex]= open[iOpenIndex];
					open[iOpenIndex]= parentNodeIndex;

				} else {

					break;
					
				}
			}

			//４方向の処理 
			
			// left
			iSuccessorX= iParentX - 1;
			// The four neighbours are handled by four copies of the same block, in the order left,
			// right, up, down. A change to one block needs the same change in the other three.
			iSuccessorY= iParentY;
			bValid= true;

			// A neighbour differs from an in-range parent by one on a single axis, so comparing
			// with -1 and with the map size catches every step off the grid. Closed cells and
			// walls are then skipped.
			if(iSuccessorX == -1 || iSuccessorY  == -1 || iSuccessorX == map.mapCols || iSuccessorY  == map.mapRows) {
				bValid= false;// outside the map
			} else{
				if(cellMarkers[iSuccessorX][iSuccessorY] == ticks) bValid= false; //閉鎖リストにある
				if(walls[iSuccessorX][iSuccessorY] == marker_wall) bValid= false;//壁かどうか。
			}        
			
			if(bValid == true) {

				//Successor is on OPEN list ?
				if(cellMarkers[iSuccessorX][iSuccessorY] == iOpenMarker) {
					
					//Successor is on OPEN list. calculate g and see if we should update parent
					g_CostToSuccessor= cellCost[iParentX][iParentY] + 10;
					
					// A neighbour already on the open list gets a new parent only when reaching it
					// through this parent costs less. Each step costs 10.
					if(g_CostToSuccessor < cellCost[iSuccessorX][iSuccessorY]) {
						
						//親座標を更新
						cellsPrevX[iSuccessorX][iSuccessorY]= iParentX;
						cellsPrevY[iSuccessorX][iSuccessorY]= iParentY;
						cellCost[iSuccessorX][iSuccessorY]= g_CostToSuccessor;

						//Successor needs priority reduced　継手の優先順位を引き下げる
						for(iOpenNode= 1; iOpenNode <= nodeCount; iOpenNode++) {
							
							// The heap is searched linearly for the node at this cell. Its
							// priority is recomputed from the lower cost, and it is sifted up with
							// a strict < test.
							if(nodesX[open[iOpenNode]] == iSuccessorX && nodesY[open[iOpenNode]] == iSuccessorY) {
								
								priority[open[iOpenNode]]= cellCost[iSuccessorX][iSuccessorY] + cellHeuristic[open[iOpenNode]];
								iOpenIndex= iOpenNode;

								
								while((iOpenIndex != 1) && (priority[open[iOpenIndex]] <  priority[open[(iOpenIndex)/2]])) {
									parentNodeIndex= open[(iOpenIndex)/2];
									open[(iOpenIndex)/2]  = open[iOpenIndex];
									open[iOpenIndex]   = parentNodeIndex;
									iOpenIndex /= 2;
								}
								break;
								
							}
						}
						
					}
					
				}else {//Newly generated node
					// A new node takes the next id. Its cost is the parent's cost plus 10, and its
					// estimate is the Manhattan distance to the target times 10. Example: cell
					// (3,4), target (6,2) and parent cost 20 give cost 30, estimate (3+2)*10 = 50
					// and priority 80.
					lastNodeId++;
					open[1+ nodeCount]= lastNodeId;
					// update node data
					nodesX[open[1+nodeCount]]          = iSuccessorX;
					nodesY[open[1+nodeCount]]          = iSuccessorY;
					cellCost[iSuccessorX][iSuccessorY]= cellCost[iParentX][iParentY] + 10;

					cellHeuristic[open[1+nodeCount]]= (abs(iSuccessorX - toX) + abs(iSuccessorY- toY)) * 10;
					priority[open[1+nodeCount]]= cellCost[iSuccessorX][iSuccessorY] + cellHeuristic[open[1+nodeCount]];
					// set the parent座標
					cellsPrevX[iSuccessorX][iSuccessorY]= iParentX;
					cellsPrevY[iSuccessorX][iSuccessorY]= iParentY;
					// put new node into OPEN list
					iOpenIndex= 1+nodeCount;
					parentNodeIndex = 0;
					
					// The new node starts in the last heap slot and rises while its priority is at
					// most its parent's. Among equal priorities, the newest node therefore ends up
					// nearest the top.
					while((iOpenIndex!= 1) && (priority[open[iOpenIndex]] <=priority[open[iOpenIndex/2]])) {
						parentNodeIndex= open[(iOpenIndex)/2];
						open[(iOpenIndex)/2]  = open[iOpenIndex];
						open[iOpenIndex]   = parentNodeIndex;
						iOpenIndex /= 2;
					}
					nodeCount++;
					// This open marker is what later sends this cell to the re-parenting branch
					// instead of the new-node branch.
					cellMarkers[iSuccessorX][iSuccessorY]= iOpenMarker;
				}
			}// end if(bvalid==true)

			
			// right

			iSuccessorX= iParentX+1;
			// Same checks and updates as the left block, for the cell at x+1.
			iSuccessorY= iParentY;
			bValid= true;
			
			if(iSuccessorX == -1 || iSuccessorY == -1 || iSuccessorX == map.mapCols || iSuccessorY == map.mapRows) {
				
				bValid= false;// outside the map
				
			}else {
				
				if(cellMarkers[iSuccessorX][iSuccessorY] == ticks) bValid= false;
				if(walls[iSuccessorX][iSuccessorY] == marker_wall) bValid= false;
				
			}

			if(bValid == true) {
				
				//Successor is on OPEN list ?
				if(cellMarkers[iSuccessorX][iSuccessorY] == iOpenMarker){
					
					//Successor is on OPEN list. calculate g and see if we should update parent
					g_CostToSuccessor= cellCost[iParentX][iParentY] + 10;

					if(g_CostToSuccessor < cellCost[iSuccessorX][iSuccessorY]) {
						//set the new parent for this successor
						cellsPrevX[iSuccessorX][iSuccessorY]= iParentX;
						cellsPrevY[iSuccessorX][iSuccessorY]= iParentY;
						cellCost[iSuccessorX][iSuccessorY]= g_CostToSuccessor;

						//Successor needs priority reduced
						for(iOpenNode= 1; iOpenNode <= nodeCount; iOpenNode++) {
							
							if(nodesX[open[iOpenNode]] == iSuccessorX && nodesY[open[iOpenNode]] == iSuccessorY) {
								//adjust the value of node
								priority[open[iOpenNode]]= cellCost[iSuccessorX][iSuccessorY] + cellHeuristic[open[iOpenNode]];
								iOpenIndex= iOpenNode;

								// heap properties
								while((iOpenIndex != 1) && (priority[open[iOpenIndex]] <  priority[open[(iOpenIndex)/2]])) {
									parentNodeIndex= open[(iOpenIndex)/2];
									open[(iOpenIndex)/2]  = open[iOpenIndex];
									open[iOpenIndex]   = parentNodeIndex;
									iOpenIndex /= 2;
								}
								break;
								
							}
						}
					}
					
				}else {// Newly generated node
					lastNodeId++;
					open[1+ nodeCount]= lastNodeId;
					// update node data
					nodesX[open[1+ nodeCount]]          = iSuccessorX;
					nodesY[open[1+ nodeCount]]          = iSuccessorY;
					cellCost[iSuccessorX][iSuccessorY]= cellCost[iParentX][iParentY] + 10;

					cellHeuristic[open[1+ nodeCount]]= (abs(iSuccessorX - toX)+abs(iSuccessorY- toY)) * 10;
					priority[open[1+ nodeCount]]= cellCost[iSuccessorX][iSuccessorY] + cellHeuristic[open[1+ nodeCount]];
					// set the parent
					cellsPrevX[iSuccessorX][iSuccessorY]= iParentX;
					cellsPrevY[iSuccessorX][iSuccessorY]= iParentY;
					// put new node into OPEN list
					iOpenIndex= 1+nodeCount;
					parentNodeIndex = 0;
					
					while((iOpenIndex!= 1) && (priority[open[iOpenIndex]] <=priority[open[iOpenIndex/2]])) {
						parentNodeIndex= open[(iOpenIndex)/2];
						open[(iOpenIndex)/2]  = open[iOpenIndex];
						open[iOpenIndex]   = parentNodeIndex;
						iOpenIndex /= 2;
					}
					nodeCount++;
					cellMarkers[iSuccessorX][iSuccessorY]= iOpenMarker;

				}
				
			}

			// up
			
			iSuccessorX= iParentX;
			iSuccessorY= iParentY-1;
			bValid= true;
			
			if(iSuccessorX == -1 || iSuccessorY == -1 || iSuccessorX == map.mapCols || iSuccessorY == map.mapRows) {
				
				bValid= false;// outside the map
				
			}else {

				//閉鎖リストにある
				if(cellMarkers[iSuccessorX][iSuccessorY] == ticks) bValid= false;

				//壁
				if(walls[iSuccessorX][iSuccessorY] == marker_wall) bValid= false;
			}

			if(bValid == true){
				//Successor is on OPEN list ?
				if(cellMarkers[iSuccessorX][iSuccessorY] == iOpenMarker){
					//Successor is on OPEN list. calculate g and see if we should update parent
					g_CostToSuccessor= cellCost[iParentX][iParentY]+10;

					if(g_CostToSuccessor < cellCost[iSuccessorX][iSuccessorY]) {
						
						//set the new parent for this successor
						cellsPrevX[iSuccessorX][iSuccessorY]= iParentX;
						cellsPrevY[iSuccessorX][iSuccessorY]= iParentY;
						cellCost[iSuccessorX][iSuccessorY]= g_CostToSuccessor;

						// Successor needs priority reduced
						for(iOpenNode= 1; iOpenNode <= nodeCount; iOpenNode++) {
							
							if(nodesX[open[iOpenNode]] == iSuccessorX && nodesY[open[iOpenNode]] == iSuccessorY) {
								//adjust the value of node
								priority[open[iOpenNode]]= cellCost[iSuccessorX][iSuccessorY] + cellHeuristic[open[iOpenNode]];
								iOpenIndex= iOpenNode;

								//heap properties
								while((iOpenIndex != 1) && (priority[open[iOpenIndex]] <  priority[open[(iOpenIndex)/2]])) {
									parentNodeIndex= open[(iOpenIndex)/2];
									open[(iOpenIndex)/2]  = open[iOpenIndex];
									open[iOpenIndex]   = parentNodeIndex;
									iOpenIndex /= 2;
								}
								
								break;
								
							}
						}
					}
				} else {// Newly generated node
					lastNodeId++;
					open[1+ nodeCount]= lastNodeId;
					//更新ノードデータ
					nodesX[open[1+ nodeCount]]          = iSuccessorX;
					nodesY[open[1+ nodeCount]]          = iSuccessorY;
					cellCost[iSuccessorX][iSuccessorY]= cellCost[iParentX][iParentY] + 10;
					cellHeuristic[open[1+ nodeCount]]= (abs(iSuccessorX - toX)+abs(iSuccessorY- toY)) * 10;
					priority[open[1+ nodeCount]]= cellCost[iSuccessorX][iSuccessorY] + cellHeuristic[open[1+ nodeCount]];
					//set the parent
					cellsPrevX[iSuccessorX][iSuccessorY]= iParentX;
					cellsPrevY[iSuccessorX][iSuccessorY]= iParentY;
					//put new node into OPEN list
					iOpenIndex= 1+nodeCount;
					parentNodeIndex = 0;
					while((iOpenIndex!= 1) && (priority[open[iOpenIndex]] <=priority[open[iOpenIndex/2]])) {
						parentNodeIndex= open[(iOpenIndex)/2];
						open[(iOpenIndex)/2]= open[iOpenIndex];
						open[iOpenIndex] = parentNodeIndex;
						iOpenIndex /= 2;
					}
					nodeCount++;
					cellMarkers[iSuccessorX][iSuccessorY]= iOpenMarker;

				}
			}

			//下
			iSuccessorX= iParentX;
			iSuccessorY= iParentY+1; 
			bValid= true;
			if(iSuccessorX == -1 || iSuccessorY == -1 || iSuccessorX == map.mapCols || iSuccessorY == map.mapRows){

				
				bValid= false;// outside the map
				
			} else {
				
				if(cellMarkers[iSuccessorX][iSuccessorY] == ticks) bValid= false;
				if( walls[iSuccessorX][iSuccessorY] == marker_wall) bValid= false;
				
			}

			if(bValid == true) {
				
				//Successor is on OPEN list ?
				if(cellMarkers[iSuccessorX][iSuccessorY] == iOpenMarker) {

					//Successor is on OPEN list. calculate g and see if we should update parent
					g_CostToSuccessor= cellCost[iParentX][iParentY]+10;
					
					if(g_CostToSuccessor < cellCost[iSuccessorX][iSuccessorY]) {
						
						//set the new parent for this successor
						cellsPrevX[iSuccessorX][iSuccessorY]= iParentX;
						cellsPrevY[iSuccessorX][iSuccessorY]= iParentY;
						cellCost[iSuccessorX][iSuccessorY]= g_CostToSuccessor;

						//Successor needs priority reduced
						for(iOpenNode= 1; iOpenNode <= nodeCount; iOpenNode++) {
							
							if(nodesX[open[iOpenNode]] == iSuccessorX && nodesY[open[iOpenNode]] == iSuccessorY) {
								//adjust the value of node
								priority[open[iOpenNode]]= cellCost[iSuccessorX][iSuccessorY] + cellHeuristic[open[iOpenNode]];
								iOpenIndex= iOpenNode;
								
								//heap properties
								while((iOpenIndex != 1) && (priority[open[iOpenIndex]] < priority[open[(iOpenIndex)/2]])) {
									parentNodeIndex= open[(iOpenIndex)/2];
									open[(iOpenIndex)/2]   = open[iOpenIndex];
									open[iOpenIndex]   = parentNodeIndex;
									iOpenIndex /= 2;
								}
								break;
								
							}
						}
					}
				}else {//Newly generated node
					lastNodeId++;
					open[1+nodeCount]= lastNodeId;
					//update node data
					nodesX[open[1+nodeCount]]          = iSuccessorX;
					nodesY[open[1+nodeCount]]          = iSuccessorY;
					cellCost[iSuccessorX][iSuccessorY]= cellCost[iParentX][iParentY]+10;

					cellHeuristic[open[1+ nodeCount]]= (abs(iSuccessorX - toX)+abs(iSuccessorY- toY)) * 10;
					priority[open[1+ nodeCount]]= cellCost[iSuccessorX][iSuccessorY] + cellHeuristic[open[1+ nodeCount]];
					//set the parent
					cellsPrevX[iSuccessorX][iSuccessorY]= iParentX;
					cellsPrevY[iSuccessorX][iSuccessorY]= iParentY;

					//put new node into OPEN list
					iOpenIndex= 1+nodeCount;
					parentNodeIndex = 0;

					while((iOpenIndex!= 1) && (priority[open[iOpenIndex]] <=priority[open[iOpenIndex/2]])) {
						parentNodeIndex= open[(iOpenIndex)/2];
						open[(iOpenIndex)/2]= open[iOpenIndex];
						open[iOpenIndex] = parentNodeIndex;
						iOpenIndex /= 2;
					}
					nodeCount++;
					
					cellMarkers[iSuccessorX][iSuccessorY]= iOpenMarker;

				}
			}

			//目標がオープンリストに入ったら成功
			if(cellMarkers[toX][toY] == iOpenMarker)   {
				// The search ends as soon as the target enters the open list, before it is taken
				// off as a parent. Its parent link is already set by then.
				break;
			}

		}

		//目標から開始位置まで親をたどる
		iClosedChildX= toX;
		// The first walk follows parent links from the target until it reaches the start tile, so
		// path_count is the number of moves and does not count the start tile. Example: start
		// (2,2) and target (4,2) through (3,2) give two links, so path_count is 2.
		iClosedChildY= toY;

		do{
			
			iSuccessorX= cellsPrevX[iClosedChildX][iClosedChildY];
			iSuccessorY= cellsPrevY[iClosedChildX][iClosedChildY];
			iClosedChildX= iSuccessorX;
			iClosedChildY= iSuccessorY;
			path_count++;

		} while(iClosedChildX != fromTileX || iClosedChildY != fromTileY);

		// The second walk fills path_nodes from the back, so the array runs from the first tile
		// after the start to the target. In the example above it holds 3,2,4,2.
		path_nodes = new int[path_count * 2];
		
		iClosedChildX= toX;
		iClosedChildY= toY;
		
		//あるセルを表すときに２要素いるので。
		int index = (path_count * 2);
		
		do {
			
			index -= 2;
			
			path_nodes[index] = iClosedChildX;
			path_nodes[index+1] = iClosedChildY;
			
			iSuccessorX   = cellsPrevX[iClosedChildX][iClosedChildY];
			iSuccessorY= cellsPrevY[iClosedChildX][iClosedChildY];

			iClosedChildX = iSuccessorX;
			iClosedChildY = iSuccessorY;
			
		} while(iClosedChildX != fromTileX  || iClosedChildY != fromTileY);

		// When update runs this search, state is still idle, so followPath only sets the target
		// point to the current position. The first real step along the route is taken by
		// moveSprite in the same update call.
		followPath(fromX, fromY, stepDistance);
		
		return state_found;

	}
	
	/** 絶対値 */
	private int abs(int target) {
		//絶対値
		if( target < 0 ) return -target;
		else return target;
	}
	
	/** 経路追跡 */
	private void followPath(int fromX, int fromY, int stepDistance) {
		
		//経路追跡中なら次のノードへ進める
		if(state == state_found){
			
			//経路が全て終わってないかつ、
			//（パス経路のインデックス（パス経路上のノード数）が0 or（自機キャラ座標とターゲット座標の距離が、自機キャラのステップ幅より小さい場合））	
			if( (path_index < path_count) && (path_index == 0 || (abs(fromX-path_targetX) < stepDistance && abs(fromY - path_targetY) < stepDistance))	){
				// path_index counts route tiles from 1. It moves to the next tile at the start of
				// a route, or once the point is within stepDistance of the current target on both
				// axes, and it never passes path_count.
				path_index++;
			}
			//現時点の目標座標
			path_targetX = getPathX(path_index);
			path_targetY = getPathY(path_index);
		
			//経路の終点に達し、経路追跡活動を終了させる場合
			if( (path_index == path_count) && (abs(fromX-path_targetX) < stepDistance && abs(fromY - path_targetY) < stepDistance) ) {
				// update() searches again only while path_index is 0.
				state = state_idle;
			}
			
		} else{
			
			path_targetX = fromX;
			path_targetY = fromY;
			
		}
	}
	
	/** 経路のＸ座標 */
	private int getPathX(int index){
		
		//経路ノードのタイル中心のＸ座標を求める
		int targetX = -1;
		
		// index counts from 1, so the x half of route entry index sits at position index*2-2. The
		// result is that tile's centre in pixels, or -1 when index is past path_count. Example:
		// tileWidth 16 and tile 3 give 3*16+8 = 56.
		if( index <= path_count ){
			
			int fromTileX = path_nodes[index*2-2];
			targetX = fromTileX * map.tileWidth + map.tileWidth/2;
		}
		
		return targetX;
	}
	
	/** 経路のＹ座標 */
	private int getPathY(int index){
		
		//経路ノードのタイル中心のＹ座標を求める
		int targetY = -1;
		
		// Same as getPathX, but reads the y half at index*2-1 and uses tileHeight.
		if( index <= path_count ){
			
			int fromTileY = path_nodes[index*2-1];
			targetY = fromTileY * map.tileHeight + map.tileHeight/2;
		}
		
		return targetY;
	}
	
	/** 動かす
	 * @param sprite 動かすスプライト
	 * @param iMoveVal 自機キャラのステップ幅 */
	private void moveSprite(ActorSprite sprite, int iMoveVal) {
		
		//目標座標を更新
		followPath(spriteX, spriteY, iMoveVal);
		
		//目標Ｘ座標の方が小さい場合は左へ
		if(spriteX > path_targetX) {
			
			// Each axis moves by iMoveVal per call and snaps onto the target once it is within one
			// step, so it never overshoots. Example: spriteX 50, target 56 and step 8 give 56.
			if(abs(spriteX - path_targetX) <= iMoveVal) spriteX = path_targetX;
			else spriteX -= iMoveVal;
			
			// Left uses state 3 with frames 10 and 11 alternating on each call. Right uses 4 with
			// 7/8, up uses 1 with 4/5, and down uses 2 with 1/2.
			sprite.state = 3;//左
			
			//歩行アニメーションのフレームを切り替える
			switch(sprite.getFrame()) {
				case 10:
					sprite.setFrame(11);
					break;
				case 11:
					sprite.setFrame(10);
					break;
				default:
					sprite.setFrame(10);
					break;
			}
			
			//マップの左端を超えないようにする
			if(sprite.getX() <= 0) sprite.setPosition(0,sprite.getY());
			
			//目標Ｘ座標の方が大きい場合は右へ
		} else if(spriteX < path_targetX) {
			
			// Moving right mirrors moving left. The right-edge limit is the map's pixel width
			// (tileWidth * mapCols) minus the sprite's width. Like every edge check here, it
			// adjusts the sprite's own position, not spriteX or spriteY.
			if (abs(spriteX - path_targetX) <= iMoveVal) spriteX = path_targetX;
			else spriteX += iMoveVal;
			
			sprite.state = 4;//右
			//歩行アニメーションのフレームを切り替える
			switch(sprite.getFrame()) {
				case 7 :
					sprite.setFrame(8);
					break;
				case 8 :
					sprite.setFrame(7);
					break;
				default:
					sprite.setFrame(7);
					break;
			}
			//マップの右端を超えないようにする
			if(sprite.getX() > map.tileWidth * map.mapCols - sprite.getWidth()) sprite.setPosition(map.tileWidth * map.mapCols - sprite.getWidth(), sprite.getY());
			
		}
		// Vertical movement is handled separately from horizontal, so one call can change both
		// coordinates. When both change, the vertical state and frame are the ones left on the
		// sprite.
		if(spriteY > path_targetY) {
			if(abs(spriteY - path_targetY) <= iMoveVal) spriteY = path_targetY;
			else spriteY -= iMoveVal;
			//上
			sprite.state = 1;
			//歩行アニメーションのフレームを切り替える
			switch(sprite.getFrame()) {
				case 4:
					sprite.setFrame(5);
					break;
				case 5:
					sprite.setFrame(4);
					break;
				default :
					sprite.setFrame(4);
					break;
			}
			//マップの上端を超えないようにする
			if(sprite.getY() <= 0) sprite.setPosition(sprite.getX(),0);
			
		    }else if(spriteY < path_targetY) {
			
			if(abs(spriteY - path_targetY) <= iMoveVal) spriteY = path_targetY;
			else spriteY += iMoveVal;
			
			//下
			sprite.state = 2;
			//歩行アニメーションのフレームを切り替える
			switch(sprite.getFrame()) {
				case 1:
					sprite.setFrame(2);
					break;
				case 2:
					sprite.setFrame(1);
					break;
				default:
					sprite.setFrame(1);
					break;
			}
			//マップの下端を超えないようにする
			if(sprite.getY() > map.tileHeight * map.mapRows - sprite.getHeight()) sprite.setPosition(sprite.getX(), map.tileHeight * map.mapRows - sprite.getHeight());
			
		}
		
		//経路の終点に到達したらモードを切り替える
		if( path_index == path_count && spriteX == path_targetX && spriteY == path_targetY ) {
			
			// Set only once the last route tile is reached exactly on both axes.
			Settings.mode = 1;
			
		}
	}
		
	/** 動かす：初期状態でも呼ばれる。 */
	public void update(ActorSprite sprite, int moveX, int moveY, int iMoveVal) {
		
		//経路がまだなければ探索する
		if(path_index == 0 &&  state == state_idle) {
			// moveX and moveY are the target tile. A search runs only from the idle state with
			// path_index at 0, and its result becomes the new state.
			state = findPath(spriteX, spriteY, moveX, moveY, iMoveVal);
		}
		
		if(state == state_found) {
			moveSprite(sprite, iMoveVal);
		} else if(state == state_follow) {
			//目標のタイル上にいる場合はタイルの座標へ直接向かう
			if(spriteX >> 4 == moveX && spriteY >> 4 == moveY) {
				
				// On the target tile, the goal is the tile's top-left pixel, not its centre as for
				// route tiles.
				path_targetX = moveX * map.tileWidth;
				path_targetY = moveY * map.tileHeight;
				
				moveSprite(sprite, iMoveVal);
				
			} else {
				// No path leads to the target (a wall, or out of reach), so the walk ends here.
				Settings.mode = 1;
			}
		}
	}
	
	/** スタート位置を設定。 */
	public void centerOn(Sprite sprite) {
		
		//スプライトの中央よりやや下
		spriteX = sprite.getX() + sprite.getWidth()/2;
		// The start point is the sprite's horizontal centre, one and a half tiles below its top
		// edge. Example: top 32 with tileHeight 16 gives 32+8+16 = 56. Set it before update so the
		// search starts from this point.
		spriteY = sprite.getY() + map.tileHeight/2 +map.tileHeight;
		
	}

	
}
