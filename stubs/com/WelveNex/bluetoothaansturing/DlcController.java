/*
 * Stand-in for a DLC/SBG light controller, a device that is not rebuilt here. It plays the
 * controller's serial console on the two streams of a Robolectric RFCOMM socket and answers
 * DlcSocket's one-key commands from its own state. Test code: it never ships in the app.
 */
package com.WelveNex.bluetoothaansturing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class DlcController implements Runnable {

    /** One timed block: type, time and the two dim values. */
    public static class Block {
        public int type, hour, minute, dim0, dim1;

        public Block(int type, int hour, int minute, int dim0, int dim1) {
            this.type = type;
            this.hour = hour;
            this.minute = minute;
            this.dim0 = dim0;
            this.dim1 = dim1;
        }
    }

    public final List<String> modes = Arrays.asList("AUTO", "DAG", "NACHT", "FEEST");
    public int mode = 1;
    public int hrs0 = 1200, hrs1 = 300, age = 42, fade = 40, h0 = 60, h1 = 60, l0 = 10, l1 = 10;
    public int hour = 14, minute = 25;
    /** Blocks 0 to 4; null is an empty block. */
    public final Block[] blocks = {new Block(0, 6, 30, 50, 50), new Block(0, 22, 15, 20, 20), null, null, null};

    private final InputStream in;
    private final OutputStream out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /** in carries what the app writes, out what the app reads. */
    public DlcController(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    public DlcController start() {
        Thread thread = new Thread(this, "DLC stand-in");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public String mode() {
        return modes.get(mode);
    }

    @Override
    public void run() {
        try {
            send("DLC stand-in\r\n>");
            int key;
            while ((key = key()) != -1) {
                command(key);
            }
        } catch (IOException e) {
            // The app's end of the socket is gone.
        }
    }

    private void command(int key) throws IOException {
        switch (key) {
            case 'U':
                send("\r\nUNLOCK?");
                break;
            case 'Y':
                send("\r\n>");
                break;
            case '?':
                send(settings() + ">");
                break;
            case 'm':
                mode = (mode + 1) % modes.size();
                send("\r\nMODE= " + mode() + "\r\n>");
                break;
            case 'f':
                send("\r\nFADE (0-255): ");
                fade = number();
                send("\r\nOke\r\n>");
                break;
            case 'S':
                send("\r\nH/L: ");
                if (key() == 'H') {
                    send("\r\nNR: ");
                    int nr = key() - '0';
                    send("\r\nVALUE: ");
                    int value = number();
                    if (nr == 0) h0 = value; else if (nr == 1) h1 = value;
                }
                send("\r\n>");
                break;
            case 'T':
                block();
                break;
            default:
                // Echoed by key() and otherwise ignored.
        }
    }

    private void block() throws IOException {
        send("\r\nNR: ");
        int nr = number();
        send("\r\nERASE (y/N)? ");
        int answer = key();
        if (answer == 'y') {
            blocks[nr] = null;
        } else if (answer == 'N') {
            send("\r\nTYPE: ");
            int type = number();
            send("\r\nHOUR: ");
            int blockHour = number();
            send("\r\nMINUTES: ");
            int blockMinute = number();
            send("\r\nDIM0: ");
            int dim0 = number();
            send("\r\nDIM1: ");
            blocks[nr] = new Block(type, blockHour, blockMinute, dim0, number());
        } else {
            send("\r\n>");
            return;
        }
        send("\r\nOke\r\n>");
    }

    /** The settings, one per line, in the order DlcSocket.getParameters reads them. */
    private String settings() {
        StringBuilder text = new StringBuilder("\r\nMODE= " + mode() + "\r\n");
        text.append("HRS_0= ").append(hrs0).append("\r\nHRS_1= ").append(hrs1).append("\r\n");
        text.append("AGE= ").append(age).append("\r\nFADE= ").append(fade).append("\r\n");
        text.append("H_0= ").append(h0).append(" H_1= ").append(h1).append("\r\n");
        text.append("L_0= ").append(l0).append(" L_1= ").append(l1).append("\r\n");
        text.append(String.format("T= %02d:%02d\r\n", hour, minute));
        for (int nr = 0; nr != blocks.length; nr++) {
            Block b = blocks[nr];
            text.append(b == null ? String.format("NR:%d  x  x  x  x\r\n", nr)
                    : String.format("NR:%d  %d  %02d:%02d  %d  %d\r\n", nr, b.type, b.hour, b.minute, b.dim0, b.dim1));
        }
        return text.toString();
    }

    /** Digits up to '\r', as a number. */
    private int number() throws IOException {
        int value = 0;
        int key;
        while ((key = key()) != '\r' && key != -1) {
            if (key >= '0' && key <= '9') value = value * 10 + key - '0';
        }
        return value;
    }

    /**
     * The next key, echoed as a serial console does. What is pending goes out only once no more
     * input waits, so an echo and its answer reach the app in one piece.
     */
    private int key() throws IOException {
        if (in.available() == 0) {
            out.write(pending.toByteArray());
            out.flush();
            pending.reset();
        }
        int key = in.read();
        if (key != -1) send(key == '\r' ? "\r\n" : String.valueOf((char) key));
        return key;
    }

    private void send(String text) {
        pending.writeBytes(text.getBytes());
    }
}
