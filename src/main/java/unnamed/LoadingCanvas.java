/*
 * Shows a full-screen progress bar while a background thread performs one of three tasks chosen by
 * the task string: starting a new game, loading a save, or saving. Each task is a fixed number of
 * stages, and each stage does its work and then calls runStep, which advances progress by stepSize
 * and repaints, so the bar moves from 0 to 100. The thread and paint share progress, message and
 * loading. When the last stage ends, the thread sets the next screen state and calls
 * ScreenManager.showScreen. The constructor releases MainCanvas resources and starts the thread
 * itself.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingCanvas extends Canvas implements Runnable
{

    private boolean running=true;

    private int progress;
    private String message="";
    private int stepSize;
    private int stepCount;
    private int progressTotal;
    private String taskName;

    private boolean loading=false;

    /**
     * stepReady is false while a stage runs and is set true again at the end of runStep; each
     * stage checks it before starting.
     */
    private boolean stepReady=true;

    private Thread thread;

    /**
     * Four 17x17 tiles handed to Draw.drawFrame; stays null if the image fails to load.
     */
    private Image background[]=null;

    public LoadingCanvas(String task){
        MainCanvas.release();

        Runtime.getRuntime().gc();
        System.out.println("Loading init->"+Runtime.getRuntime().freeMemory());

        progress=0;
        taskName=task;

        setFullScreenMode(true);

        try {
            Image img=null;
            // The top-left 34x34 of the picture is cut into a 2 by 2 grid of 17 pixel tiles.
            img=Image.createImage("/pic/bg5.png");
            img=ImageUtils.cropImage(img,0,0,34,34);
            background=ImageUtils.splitImage(img,0,0,2,2,17,17);

            img=null;
        }catch (IOException e){
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

        startThread();
    }

    private void drawProgress(Graphics g,
                              int x,int y,int w,int h,
                              int total,int now,
                              String desc){

        g.setColor(0x00ffffff);
        g.setFont(Settings.font);
        g.drawString(desc,x,y-Settings.font.getHeight(),Graphics.TOP|Graphics.LEFT);
        g.drawRect(x,y,w,h);
        g.setColor(0XFF,0,0);
        // Fill width scales the inner width by now/total: with w=220, now=40 and total=100 it is
        // 219*40/100 = 87 pixels.
        g.fillRect(x+1,y+1,(w-1)*now/total,h-1);
        g.setColor(0xffffff);
        g.setFont(Settings.font);
        // The number is shown with a percent sign, which matches because every task sets the total
        // to 100.
        g.drawString(String.valueOf(now)+"%",w/2,y+1,Graphics.TOP|Graphics.LEFT);
    }

    public void paint(Graphics g){
        g.setColor(0x00ffffff);
        g.fillRect(0,0,getWidth(),getHeight());
        Draw.drawFrame(g, 0, 0, getWidth(), getHeight(), 0xd52649, background);
        // Until run sets loading, only a centered text string is shown.
        if(loading)
            drawProgress(g,10,102,getWidth()-20,Settings.font.getHeight()+2,progressTotal,progress, message);
        else {
            g.setColor(0x00ffffff);
            g.drawString("正在载入……", (getWidth() / 2), (getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Advances progress one tick at a time for stepSize ticks, repainting and flushing each tick
     * with serviceRepaints so the bar moves while the thread is busy. targetFPS is used as a
     * per-tick delay in milliseconds, so a stage of 20 ticks takes at least about 200 ms.
     */
    private void runStep(String mess){
        long loopStart=0,loopDelta=0;
        int targetFPS=10;

        message=mess;

        int delay;

        for(int j=0;j<stepSize;j++){
            loopStart=System.currentTimeMillis();

            progress++;

            repaint();
            serviceRepaints();

            long loopEnd=System.currentTimeMillis();
            loopDelta=loopEnd-loopStart;

            delay = targetFPS;
            // Sleep out the rest of the delay when the repaint finished early
            if (loopDelta < delay)
            {
                try
                {
                    Thread.sleep(delay - loopDelta);
                }
                catch (Exception e)
                {
                    System.out.println(e.toString());
                }
            }
        }

        // Once the total is reached, both values are pinned at 100 and drawn once more. Each
        // task's stepSize times stepCount is exactly 100 (5 stages of 20, 4 of 25, 2 of 50), so
        // progress lands on 100 after the last stage.
        if(progress>=progressTotal) {
            progressTotal = 100;
            progress = 100;
            repaint();
            serviceRepaints();
        }

        stepReady=true;
    }

    /**
     * Reuses an existing thread object and starts it only if it is not already alive, so a second
     * call does not start a second run.
     */
    private void startThread(){
        running=true;
        if(thread==null)
            thread=new Thread(this);
        if(!thread.isAlive())
            thread.start();
    }

    /**
     * The three task blocks are independent ifs on the task string; a string matching none leaves
     * the canvas showing its waiting text.
     */
    public void run(){
        if(!running)
            return;

        // Five stages: load data, delete stored records, reload items and skills, build menus,
        // then start the new game; completion switches to screen state 5.
        if(taskName.equals("开始游戏")) {

            int step = 0;
            int lastStep = -1;

            stepCount = 5;
            progressTotal=100;
		    stepSize = progressTotal / stepCount;

            loading = true;

            // lastStep keeps each stage from running twice. runStep is synchronous and resets
            // stepReady before returning, so one pass of this loop can run every stage in order.
            while (step < stepCount) {

                if (step == 0 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;


                    MainCanvas.loadData();
                    runStep("初始化脚本");

                    step++;
                }
                if (step == 1 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    // Clears the stored hero, save, npc and item records so a new game starts with
                    // no leftover data.
                    RecordStoreUtil.deleteRecordStore("role");

                    RecordStoreUtil.deleteRecordStore("hook");
                    RecordStoreUtil.deleteRecordStore("save");
                    RecordStoreUtil.deleteRecordStore("npc");

                    RecordStoreUtil.deleteRecordStore("tmp");
                    RecordStoreUtil.deleteRecordStore("IMS");
                    runStep("初始化存储数据");

                    step++;
                }

                if (step == 2 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    // Existing item and skill tables are dropped before being reloaded from their
                    // files.
                    ItemDatabase.clearItems();
                    SkillTable.unload();

                    ItemDatabase.init();
                    SkillTable.load();

                    runStep("初始化道具");
                    step++;
                }
                if (step == 3 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    MenuCanvas.initMenus();

                    runStep("载入菜单");

                    step++;
                }
                if (step == 4 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    MainCanvas.getInstance().newGame();

                    runStep("载入游戏");
                    step++;
                }
            }

            if (step == stepCount && progress == progressTotal && stepReady) {
                running = false;
                thread = null;

                ScreenManager.screenState = 5;
                ScreenManager.showScreen(null);
            }
		}

        if(taskName.equals("载入游戏")) {

            boolean hasSave=false;

            // Whether a save exists is decided only by the presence of the savedata record in the
            // save store.
            if(RecordStoreUtil.loadRecord("save","savedata")!=null){
                hasSave=true;
            }

            int step=0;
            int lastStep=-1;

            // Number of loading stages
            stepCount = 2;
            progressTotal = 100;
            stepSize = progressTotal / stepCount;

            loading=true;

            if(hasSave){

            while (step < stepCount) {

                // Loading modules

                if(step == 0 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;


                    // Menus, items and skills are rebuilt before loadGame runs in the next stage.
                    ItemDatabase.clearItems();
                    SkillTable.unload();
                    MenuCanvas.clearMenus();

                    MenuCanvas.initMenus();

                    ItemDatabase.init();
                    SkillTable.load();

                    runStep("载入道具数据");

                    step++;
                }

                if(step == 1 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    if(MainCanvas.getInstance().loadGame()) {

                        runStep("载入保存数据");

                        step++;
                    } else {
                        // A save that cannot be read ends like no save at all.
                        hasSave=false;
                        runStep("无存盘数据");
                        step++;
                    }
                }
            }

            }else{
                // With no save, the stages are skipped and progress jumps straight to 100. The
                // completion check below then passes and sends the player to screen state 6 with
                // mode 7.
                step=stepCount;
                progress=progressTotal;
                message="无存盘数据";
                stepReady=true;

            }

            if (step == stepCount && progress==progressTotal && stepReady) {
                System.gc();

                running = false;
                thread = null;

                if(hasSave) {
                    ScreenManager.screenState = 5;
                    Settings.mode = 1;
                    MainCanvas.getInstance().inputEnabled=true;
                    ScreenManager.showScreen(null);
                }else{
                    Settings.mode=7;
                    ScreenManager.screenState=6;
                    ScreenManager.showScreen(null);
                }

            }

        }

        // Four stages in fixed order: the current map's NPCs, the player into the role store,
        // script variables, then saveGame. Afterwards play resumes at screen state 5 with input
        // enabled.
        if(taskName.equals("保存游戏")) {

            int step=0;
            int lastStep=-1;

            // Number of loading stages
            stepCount = 4;
            progressTotal = 100;
            stepSize = progressTotal / stepCount;

            loading=true;

            while (step < stepCount) {

                // Loading modules

                if (step == 0 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    MainCanvas.gameMap.saveNpcs();

                    runStep("保存地图");
                    step++;
                }

                if (step == 1 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    MainCanvas.gameMap.player.save("role");

                    runStep("保存主角数据");
                    step++;
                }

                if (step == 2 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    MainCanvas.scripts.saveVariables();
                    runStep("保存进度");
                    step++;
                }

                if (step == 3 && lastStep != step && stepReady) {
                    stepReady = false;
                    lastStep = step;

                    MainCanvas.getInstance().saveGame();
                    runStep("保存当前信息");
                    step++;
                }
            }

            if (step == stepCount && progress==progressTotal && stepReady) {
                running = false;
                thread = null;

                ScreenManager.screenState = 5;
                Settings.mode = 1;
                MainCanvas.getInstance().inputEnabled=true;
                ScreenManager.showScreen(null);
            }

            return;
        }

    }

    /**
     * Drops the thread reference only after a task has finished, so hiding the canvas mid-task
     * leaves the running thread referenced.
     */
    public void hideNotify()
    {
        if (!running) {
            thread=null;
        }
    }

}
