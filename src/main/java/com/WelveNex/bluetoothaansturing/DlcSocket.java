/*
 * Drives one or more Bluetooth-connected controllers through a text menu: each command is written
 * as bytes, then the input stream is polled until prompt text appears. The constructor unlocks
 * every socket. getParameters sends "?" and parses the reply into cached fields: mode, hours, age,
 * fade, the H and L pairs, the time and five NR blocks. The setters send key sequences and, where
 * they check, reread with getParameters until the cache shows the value. refreshModes stops only
 * when the cached MODE comes round again, so getParameters must have set MODE first. Failures
 * surface as DlcException, and whole operations are retried through the shared Pogingen counter.
 */
package com.WelveNex.bluetoothaansturing;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class DlcSocket {
    /**
     * Every command goes to these sockets, but refreshModes uses only the first; the cached fields
     * below hold the values of whichever socket was read last.
     */
    BluetoothSocket[] sockets;
    private int AGE,FADE;
    /**
     * Set only from a "?" reply in getParameters; setDim compares H_0 and H_1 with its target.
     */
    private int HRS_0,HRS_1,H_0,H_1,L_0,L_1;
    /**
     * Holds only hour and minute, parsed with HH:mm, so its date part is the formatter's default.
     */
    private Date T;
    /**
     * Last mode name read; setMode and refreshModes compare against it.
     */
    private String MODE;
    /**
     * Null until refreshModes runs, so getModes needs refreshModes first.
     */
    private ArrayList<String> MODES;
    /**
     * One per line NR:0 to NR:4; null when that line holds an x.
     */
    private Nummer NR_0,NR_1,NR_2,NR_3,NR_4;
    /** Failed tries of the running getParameters or refreshModes call. */
    private int Pogingen;

    /**
     * An IOException inside Unlock is only logged, while a DlcException from SendMessage leaves
     * the constructor.
     */
    public DlcSocket(BluetoothSocket[] _sockets){
        sockets=_sockets;
        for (int i = 0; i != sockets.length; i++) {
            Unlock(sockets[i]);
        }
    }

    /**
     * Each "m" moves the controller to its next mode and returns that name. Example: with modes A,
     * B, C and MODE B, the replies are C, A, B, so the list is C, A, B before the reverse.
     */
    public void refreshModes(){
        try {
            BluetoothSocket DezeSocket=sockets[0];
            MODES=new ArrayList<>();
            // The walk stops when the starting mode comes back, so the last "m" leaves the
            // controller in the mode it started in.
            while(!MODES.contains(MODE)){
                String DezeMode=SendMessage("m",DezeSocket,new String[] {"MODE= ", "\r\n>"});
                // "-1" is the timeout marker, and repeats are skipped so each name is kept once.
                if(!MODES.contains(DezeMode)&&!DezeMode.equals("-1")) { MODES.add(DezeMode); }
            }
            // In the example this gives B, A, C.
            Collections.reverse(MODES);

        } catch(Exception e){
            // Any failure restarts the whole walk with a fresh list, three tries in all; then the
            // controller counts as not answering.
            if(++Pogingen==3){ Pogingen=0; throw new DlcException(e); }
            // The retry builds a new MODES list from scratch, so names from the failed walk are
            // dropped.
            refreshModes();
        }
        // Reset on success so the next call starts again with three tries.
        Pogingen=0;
    }

    public String[] getModes(){
       return MODES.toArray(new String[0]);
    }


    /**
     * Reads the given sockets, or every socket when none is given.
     */
    public String getParameters(BluetoothSocket... lezen){
        // An empty argument list means every socket; setDim and setMode pass one socket to read
        // only that one.
        if(lezen.length==0) lezen=sockets;
        String message="";
        try {
            int Index;
            // message is overwritten on each pass, so the parsing below sees the reply of the last
            // socket in lezen.
            for (Index=0; Index!=lezen.length;Index++){
                message = SendMessage("?", lezen[Index], new String[]{"\r\n>"});
            }
            // Spaces on either side of = are dropped so every key reads as KEY=value. Example:
            // "AGE = 12" becomes "AGE=12". The "?" echoes are removed next.
            while (message.contains("= ")) {
                message=message.replace("= ","=");
            }
            while (message.contains(" =")) {
                message=message.replace(" =","=");
            }
            while (message.contains("?")) {
                message=message.replace("?","");
            }
            // Each block cuts message to just past its value's line, so the keys are read in the
            // order written here; a key that is not found leaves its field at the value from an
            // earlier read.
            if(message.contains("MODE=")){
                message=message.substring(message.indexOf("MODE=")+"MODE=".length());
                MODE=message.substring(0,message.indexOf("\r\n"));
                message=message.substring(message.indexOf("\r\n")+"\r\n".length());
            }
            if(message.contains("HRS_0")){
                message=message.substring(message.indexOf("HRS_0=")+"HRS_0=".length());
                HRS_0=Integer.parseInt(message.substring(0,message.indexOf("\r\n")));
                message=message.substring(message.indexOf("\r\n")+"\r\n".length());
            }
            if(message.contains("HRS_1")){
                message=message.substring(message.indexOf("HRS_1=")+"HRS_1=".length());
                HRS_1=Integer.parseInt(message.substring(0,message.indexOf("\r\n")));
                message=message.substring(message.indexOf("\r\n")+"\r\n".length());
            }
            if(message.contains("AGE")){
                message=message.substring(message.indexOf("AGE=")+"AGE=".length());
                AGE=Integer.parseInt(message.substring(0,message.indexOf("\r\n")));
                message=message.substring(message.indexOf("\r\n")+"\r\n".length());
            }
            if(message.contains("FADE")){
                message=message.substring(message.indexOf("FADE=")+"FADE=".length());
                FADE=Integer.parseInt(message.substring(0,message.indexOf("\r\n")));
                message=message.substring(message.indexOf("\r\n")+"\r\n".length());
            }
            // H_0 and H_1 share one line: H_0's value runs up to "H_1=" and is trimmed, and H_1's
            // runs to the line end. Example: "H_0=40 H_1=60\r\n" gives 40 and 60.
            if(message.contains("H_0")&&message.contains("H_1")){
                message=message.substring(message.indexOf("H_0=")+"H_0=".length());
                H_0=Integer.parseInt(message.substring(0,message.indexOf("H_1=")).trim());
                message=message.substring(message.indexOf("H_1=")+"H_1=".length());
                H_1=Integer.parseInt(message.substring(0,message.indexOf("\r\n")).trim());
                message=message.substring(message.indexOf("\r\n")+"\r\n".length());
            }
            // Same layout as the H pair, for L_0 and L_1.
            if(message.contains("L_0")&&message.contains("L_1")){
                message=message.substring(message.indexOf("L_0=")+"L_0=".length());
                L_0=Integer.parseInt(message.substring(0,message.indexOf("L_1=")).trim());
                message=message.substring(message.indexOf("L_1=")+"L_1=".length());
                L_1=Integer.parseInt(message.substring(0,message.indexOf("\r\n")).trim());
                message=message.substring(message.indexOf("\r\n")+"\r\n".length());
                Log.e("DLC","hier:");
            }
            // A time that fails HH:mm only prints a trace and leaves T as it was; parsing goes on.
            if(message.contains("T=")){
                message=message.substring(message.indexOf("T=")+"T=".length());
                DateFormat formatter = new SimpleDateFormat("HH:mm");
                try {
                    T =   formatter.parse(message.substring(0,message.indexOf("\r\n")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                message=message.substring(message.indexOf("\r\n")+"\r\n".length());
            }
            // The text from NR:0 to the first line break in message, with runs of spaces cut to
            // one, holds four tokens: the first is skipped, then the HH:mm time and the two
            // values. Example: " 1 06:30 40 60" gives tijd 06:30, H_1 40, H_2 60.
            if(message.contains("NR:0")) {
                String NRMessage = message.substring(message.indexOf("NR:0") + "NR:0".length(), message.indexOf("\r\n")).trim();
                while(NRMessage.contains("  ")){
                    NRMessage=NRMessage.replace("  "," ");
                }
                // An x anywhere in the line marks the block as empty.
                if(!NRMessage.contains("x")) {
                    NR_0 = new Nummer();
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    DateFormat formatter = new SimpleDateFormat("HH:mm");
                    try {
                        NR_0.tijd = formatter.parse(NRMessage.substring(0,NRMessage.indexOf(" ")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_0.H_1=Integer.parseInt(NRMessage.substring(0,NRMessage.indexOf(" ") ).trim());
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_0.H_2=Integer.parseInt(NRMessage);
                } else {
                    NR_0=null;
                }
                message = message.substring(message.indexOf("\r\n") + "\r\n".length());

            }
            // Same layout as NR:0.
            if(message.contains("NR:1")) {
                String NRMessage = message.substring(message.indexOf("NR:1") + "NR:1".length(), message.indexOf("\r\n")).trim();
                while(NRMessage.contains("  ")){
                    NRMessage=NRMessage.replace("  "," ");
                }
                if(!NRMessage.contains("x")) {
                    NR_1 = new Nummer();
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    DateFormat formatter = new SimpleDateFormat("HH:mm");
                    try {
                        NR_1.tijd = formatter.parse(NRMessage.substring(0,NRMessage.indexOf(" ")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_1.H_1=Integer.parseInt(NRMessage.substring(0,NRMessage.indexOf(" ") ).trim());
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_1.H_2=Integer.parseInt(NRMessage);
                } else {
                    NR_1=null;
                }
                message = message.substring(message.indexOf("\r\n") + "\r\n".length());

            }
            // Same layout; the x check comes before the spaces are squeezed here, which gives the
            // same result.
            if(message.contains("NR:2")) {
                String NRMessage = message.substring(message.indexOf("NR:2") + "NR:2".length(), message.indexOf("\r\n")).trim();
                if(!NRMessage.contains("x")) {
                    NR_2 = new Nummer();

                    while(NRMessage.contains("  ")){
                        NRMessage=NRMessage.replace("  "," ");
                    }
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    DateFormat formatter = new SimpleDateFormat("HH:mm");
                    try {
                        NR_2.tijd = formatter.parse(NRMessage.substring(0,NRMessage.indexOf(" ")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_2.H_1=Integer.parseInt(NRMessage.substring(0,NRMessage.indexOf(" ") ).trim());
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_2.H_2=Integer.parseInt(NRMessage);
                } else {
                    NR_2=null;
                }
                message = message.substring(message.indexOf("\r\n") + "\r\n".length());

            }
            // Same layout as NR:0.
            if(message.contains("NR:3")) {
                String NRMessage = message.substring(message.indexOf("NR:3") + "NR:3".length(), message.indexOf("\r\n")).trim();
                if(!NRMessage.contains("x")) {
                    NR_3 = new Nummer();
                    while(NRMessage.contains("  ")){
                        NRMessage=NRMessage.replace("  "," ");
                    }
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    DateFormat formatter = new SimpleDateFormat("HH:mm");
                    try {
                        NR_3.tijd = formatter.parse(NRMessage.substring(0,NRMessage.indexOf(" ")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_3.H_1=Integer.parseInt(NRMessage.substring(0,NRMessage.indexOf(" ") ).trim());
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_3.H_2=Integer.parseInt(NRMessage);
                } else {
                    NR_3=null;
                }
                message = message.substring(message.indexOf("\r\n") + "\r\n".length());

            }
            // Same layout as NR:0.
            if(message.contains("NR:4")) {
                String NRMessage = message.substring(message.indexOf("NR:4") + "NR:4".length(), message.indexOf("\r\n")).trim();
                if(!NRMessage.contains("x")) {
                    NR_4 = new Nummer();
                    while(NRMessage.contains("  ")){
                        NRMessage=NRMessage.replace("  "," ");
                    }
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    DateFormat formatter = new SimpleDateFormat("HH:mm");
                    try {
                        NR_4.tijd = formatter.parse(NRMessage.substring(0,NRMessage.indexOf(" ")));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_4.H_1=Integer.parseInt(NRMessage.substring(0,NRMessage.indexOf(" ") ).trim());
                    NRMessage=NRMessage.substring(NRMessage.indexOf(" ")+" ".length());
                    NR_4.H_2=Integer.parseInt(NRMessage);
                } else {
                    NR_4=null;
                }
                message = message.substring(message.indexOf("\r\n") + "\r\n".length());

            }
        } catch (Exception e) {
            // Any parse or index failure repeats the whole query, three tries in all; then the
            // controller counts as not answering. Fields come from the retry, but this call still
            // returns its own remaining text.
            if(++Pogingen==3){ Pogingen=0; throw new DlcException(e); }
            getParameters(lezen);
        }
        // A successful parse clears the count, so the next call again gets three tries.
        Pogingen=0;
        return message;
    }
    /**
     * Writes the value to both H slots on every socket, then rereads that socket until H_0 or H_1
     * equals waarde.
     */
    public void setDim(int waarde){
        for (int Index=0; Index!=sockets.length;Index++){
            getParameters(sockets[Index]);
            // Each pass resends both slots, so the loop ends only once a reread shows waarde.
            while (waarde!=H_0&&waarde!=H_1) {
                // i is 0 and then 1, the slot number sent after the H choice.
                for (int i = 0; i != 2; i++) {
                    // Each key waits for the next prompt: S for "H/L:", H for "NR:", the slot for
                    // "VALUE:", and the value plus \r for the "\r\n>" prompt.
                    SendMessage("S", sockets[Index], new String[]{"H/L:"});
                    SendMessage("H", sockets[Index], new String[]{"NR:"});
                    SendMessage("" + i, sockets[Index], new String[]{"VALUE:"});
                    SendMessage(waarde + "\r", sockets[Index], new String[]{"\r\n>"});
                }

                getParameters(sockets[Index]);

            }
        }
    }
    /**
     * Sends nothing; it returns the cached H_0 of the last socket read.
     */
    public int getDim(){
        return H_0;
    }

    /**
     * For each socket, T is answered with the "NR:" prompt, the number plus \r with ERASE, and y
     * confirms with Oke. No reread follows, so the cached NR fields keep their old values until
     * the next getParameters.
     */
    public void resetNummer(int bloknummer){
        for (int index=0;index!=sockets.length;index++) {
            SendMessage("T", sockets[index], new String[]{"NR:"});
            SendMessage(bloknummer + "\r", sockets[index], new String[]{"ERASE"});
            SendMessage("y\r", sockets[index], new String[]{"Oke"});
        }
    }

    /**
     * These getters return cached blocks, which are null when the line held an x or was never
     * read.
     */
    public Nummer getNR_0(){
        return NR_0;
    }
    public Nummer getNR_1(){
        return NR_1;
    }
    public Nummer getNR_2(){
        return NR_2;
    }
    public Nummer getNR_3(){
        return NR_3;
    }
    public Nummer getNR_4(){
        return NR_4;
    }

    /**
     * Cached value; it is refreshed only by getParameters.
     */
    public int getFade(){
        return FADE;
    }
    public void setMode(String mode){
        for (int index=0;index!=sockets.length;index++) {
            // MODE is read from this socket first. Each "m" advances one mode. mode must be a name
            // the device cycles through, as from getModes, or this never stops.
            getParameters(sockets[index]);
            // MODE takes each name the controller reports, so when the loop ends it equals mode.
            while (!MODE.equals(mode)){
                MODE=SendMessage("m",sockets[index],new String[] {"MODE= ", "\r\n>"});
            }
        }
    }

    public void setFade(int fade){
        // index lives outside the loop, so fade is sent to each socket once, even when the cached
        // FADE already matches. Later passes only reread parameters until FADE matches.
        int index=0;
        do {
            for (; index != sockets.length; index++) {
                // f waits for the FADE prompt; the value with \r then waits for Oke.
                SendMessage("f", sockets[index], new String[]{"FADE"});
                        SendMessage(fade + "\r", sockets[index], new String[]{"Oke"});
            }
            // With no argument all sockets are reread, so the FADE checked is the last socket's.
            getParameters();
        } while (FADE!=fade);
    }


    /**
     * Programs block Nummer on each socket: T, the number, N, 0, the hour, the minute and then
     * DimWaarde twice, each key waiting for its prompt. The hour and minute come from Date's
     * deprecated getters in the default time zone.
     */
    public void setBlok(byte Nummer,byte DimWaarde,Date Tijd){
        for (int index=0;index!=sockets.length;index++) {
            SendMessage("T", sockets[index], new String[]{"NR:"});
            // The bytes go out as decimal text, in the range -128 to 127.
            SendMessage(Nummer + "\r", sockets[index], new String[]{"ERASE"});
            SendMessage("N", sockets[index], new String[]{"TYPE:"});
            // The 0 answers the "TYPE:" prompt.
            SendMessage("0\r", sockets[index], new String[]{"HOUR:"});
            SendMessage(Tijd.getHours() + "\r", sockets[index], new String[]{"MINUTES:"});
            SendMessage(Tijd.getMinutes() + "\r", sockets[index], new String[]{"DIM0"});
            // The same DimWaarde answers both the DIM0 and DIM1 prompts.
            SendMessage(DimWaarde + "\r", sockets[index], new String[]{"DIM1"});
            SendMessage(DimWaarde + "\r", sockets[index], new String[]{"Oke"});
        }
    }



    private void Unlock(BluetoothSocket DezeSocket){
        try {
            // The list is reached through ShareActivity and outlives this object, so a socket is
            // unlocked once even when several DlcSocket instances wrap it.
            if(!ShareActivity.getVerbondenSockets().contains(DezeSocket)){
                // Waits up to one second for the ">" prompt; a timeout returns "-1" and the unlock
                // goes on anyway.
                WaitForCharacter(new String[]{">"},1000,DezeSocket.getInputStream());
                // U is answered with a "?" prompt and Y with a new ">" prompt; only after both is
                // the socket recorded.
                SendMessage("U",DezeSocket,new String[] {"?"});
                SendMessage("Y",DezeSocket,new String[] {"\n>"});
                ShareActivity.getVerbondenSockets().add(DezeSocket);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the message and waits for the trigger text. It makes up to 3 attempts while the reply
     * is the "-1" timeout marker, then throws DlcException, as it does when the connection drops.
     * A null socket returns "".
     */
    private String SendMessage(String message,BluetoothSocket DezeSocket,String[] trigger) {
        String Waardes="";
        int FailSafe=0;
        int FailSafeTrigger=3;
        // With a null socket nothing is sent and the empty Waardes is returned.
        if(DezeSocket!=null) {
            try {
                do {

                    OutputStream stream =DezeSocket.getOutputStream();
                    // A retry writes the same bytes again, so the key can reach the controller up
                    // to three times.
                    stream.write(message.getBytes());
                    stream.flush();
                    Thread.sleep(10);
                    // 10000 ms gives 100 polls of 100 ms each.
                    Waardes = WaitForCharacter(trigger, 10000, DezeSocket.getInputStream());
                    FailSafe++;

                }
                while (Waardes=="-1"&&FailSafe!=FailSafeTrigger);

            } catch (IOException e) {
                throw new DlcException(e);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and whatever Waardes held, possibly nothing, is
                // returned.
                e.printStackTrace();
            }
        }
        if(FailSafe==FailSafeTrigger&&Waardes=="-1"){
            throw new DlcException();
        }
        return Waardes;
    }

    /**
     * Polls every 100 ms, for up to timeout ms, until all triggers are in the received text. On
     * running out it returns "-1"; a dropped connection throws DlcException.
     */
    private String  WaitForCharacter(String[] trigger,int timeout,InputStream stream) {
        String Waardes="";
        int FailSafe=0;
        // Example: 10000 ms gives 100 polls and 1000 ms gives 10.
        int FailSafeTrigger=timeout/100;
        try {
                do {
                    // Only the bytes read join the text, at most a buffer a pass, so line breaks
                    // between two pieces of a reply stay.
                    byte[] buffer = new byte[2048];
                    int gelezen = 0;
                    // available() guards the read, so a pass with no data appends nothing and does
                    // not block.
                    if(stream.available()!=0) { gelezen = stream.read(buffer, 0, Math.min(stream.available(), buffer.length)); }
                    Waardes = Waardes + new String(buffer, 0, gelezen);
                    // The sleep follows every pass, so even a reply that is already waiting costs
                    // 100 ms.
                    Thread.sleep(100);
                    FailSafe++;
                    Log.e("DLC",Waardes);
                }
                while (!Contains(trigger,Waardes)&&FailSafe!=FailSafeTrigger);
                    // With two triggers only the text between them is kept. Example: "m\r\nMODE=
                    // Fade\r\n>" becomes "Fade". With one trigger the full text, echoes included,
                    // is returned.
                    if(trigger.length==2){
                        // Haalt alles niet nodige weg.
                        // If the poll timed out with a trigger absent this throws, and "-1" is
                        // returned.
                        Waardes = Waardes.substring(Waardes.indexOf(trigger[0]), Waardes.lastIndexOf(trigger[1]));
                        Waardes = Waardes.replace(trigger[0], "");
                        Waardes = Waardes.replace(trigger[1], "");

                        if(Waardes.contains("\r\n")){
                            Waardes=Waardes.replace("\r\n","");
                        }
                        if(Waardes.contains("\n")){
                            Waardes=Waardes.replace("\n","");
                        }
                        if(Waardes.contains("\r")){
                            Waardes=Waardes.replace("\r","");
                        }
                    }
                }
        catch (IOException e) {
                throw new DlcException(e);
            }
        catch (InterruptedException e) {
                e.printStackTrace();
            }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Reaching the poll limit returns "-1" in place of any text that was read.
        if(FailSafe==FailSafeTrigger){
            Waardes="-1";
        }
        return Waardes;
    }


    private boolean Contains(String[] trigger,String Zoeker){
        boolean Gelukt=true;
        int Index;
        // Every trigger must appear somewhere in Zoeker.
        for (Index=0; Index!= trigger.length;Index++){
            if(!Zoeker.contains(trigger[Index])){
                Gelukt=false;
            }
        }
        // With two triggers, trigger[0] must also come before the last trigger[1].
        if(trigger.length==2&&Gelukt){
            // Example: with "MODE= " and "\r\n>", the text "\r\n>MODE= A" fails this check, so
            // polling goes on until a later "\r\n>" arrives.
            if(Zoeker.indexOf(trigger[0])>Zoeker.lastIndexOf(trigger[1])){ Gelukt=false; }
        }
        return Gelukt;
    }


     /**
      * One block read from an NR line. The class is inner and not static, so each instance is tied
      * to a DlcSocket.
      */
     class Nummer {
        Date tijd;
        /**
         * H_1 is the line's third token and H_2 its fourth.
         */
        int H_1,H_2;
    }


}
