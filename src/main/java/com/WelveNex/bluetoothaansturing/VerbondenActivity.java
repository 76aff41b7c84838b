/*
 * Controls a device over a DlcSocket from one screen: dim and fade levels, a mode list, and five
 * timed blocks that each pair a dim value with an hour and minute. Startup is a chain of
 * AsyncTasks, Unlock then Parameters then Modes, each starting the next from onPostExecute only on
 * success and finishing the activity on a DlcException. Only after the last step does SetupUI bind
 * the widgets. Every device command runs in its own AsyncTask, which shows a progress dialog in
 * the shared Wachten field and dismisses it when done. The blocks dialog is rebuilt on each open
 * from the socket's block values and writes edits into the schema array; it can save that array to
 * a text file, load the file back into its fields, or send the fields' contents to the device.
 */
package com.WelveNex.bluetoothaansturing;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class VerbondenActivity extends AppCompatActivity
{
    /**
     * Assigned on a background thread by Unlock and null until that step succeeds. Every listener
     * and task below reads it, which is why the widgets are only wired after the startup chain
     * completes.
     */
    DlcSocket Socket;
    ArrayAdapter<String> AdapterMode;
    /**
     * One slot per block in the blocks dialog. MaakBlok replaces slot n with a fresh entry each
     * time the dialog is built, and the dim field's watcher and the time picker write into it. The
     * save button reads it, while the send button builds its own array from the views instead.
     */
    TijdSchema[] schema= new TijdSchema[5];

    RadioButton rbSleep;
    RadioButton rbText;
    Button btnBlokken;
    EditText txtDim;
    SeekBar  sbDim;
    EditText txtFade;
    SeekBar sbFade;
    Spinner spModes;

    /**
     * A single field shared by every task: each onPreExecute stores a new dialog here, and each
     * onPostExecute dismisses whatever dialog the field holds at that moment.
     */
    ProgressDialog Wachten;

    /**
     * File(File, String) joins the child onto the parent, so the save file ends up at
     * getFilesDir()/DLC_CONFIGURATIE/CONFIG.txt.
     */
    static String DLC_MAP= "/DLC_CONFIGURATIE";
    static String DLC_BESTAND="/CONFIG.txt";

    /**
     * Tag values that mark the dim EditText and the time TextView inside each block, so the load
     * and send loops can pick them out from the untagged labels.
     */
    static int INPUT_VELD_ID=1;
    static int DATUM_VELD_ID= 2;
    /**
     * Only sets the layout and title and starts Unlock. The widget fields stay null until SetupUI
     * runs at the end of the startup chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verbonden);

        setTitle(ShareActivity.getDezeDevice().getName());
        new Unlock().execute();


    }

    /**
     * Builds a new dialog on every click. The vertical layout gets five blocks at child positions
     * 0 to 4, followed by the button row Lijn1 at position 5, so in the loops below a child's
     * position equals its block number.
     */
    View.OnClickListener lsBtnBlokken= new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Parameters has just read the blocks off the UI thread.
            final ScrollView scrollView= new ScrollView(VerbondenActivity.this);
            final AlertDialog.Builder bouwer= new AlertDialog.Builder(VerbondenActivity.this);
            final LinearLayout layout= new LinearLayout(VerbondenActivity.this);

            LinearLayout.LayoutParams layoutParam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

            layout.setLayoutParams(layoutParam);
            layout.setOrientation(LinearLayout.VERTICAL);

            // Each MaakBlok call also resets schema[n] from the device value it is given, so
            // schema always matches the dialog that was just built. A null Nummer yields an empty
            // block.
            layout.addView(MaakBlok(Socket.getNR_0(),0));
            layout.addView(MaakBlok(Socket.getNR_1(),1));
            layout.addView(MaakBlok(Socket.getNR_2(),2));
            layout.addView(MaakBlok(Socket.getNR_3(),3));
            layout.addView(MaakBlok(Socket.getNR_4(),4));

            LinearLayout Lijn1= new LinearLayout(VerbondenActivity.this);
            Lijn1.setOrientation(LinearLayout.VERTICAL);

            // SetLayoutNummer gives each button full width; the three buttons are stacked in the
            // vertical Lijn1.
            Button btnSlaOp= SetLayoutNummer(new Button(VerbondenActivity.this),1);
            btnSlaOp.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            btnSlaOp.setText(R.string.DLC_NR_SLA_CONFIGURATIE);
            btnSlaOp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Writes one line per block that has a time. For example, slot 2 with dim 40
                    // at 7:05 becomes "2 40 07:05\r\n". Blocks whose datum is null are left out of
                    // the file. All five slots are non-null here because MaakBlok filled each of
                    // them.
                    String invoer= "";
                    for(int index= 0; index!= schema.length;index++)
                    {
                        if(schema[index].datum==null) continue;

                        invoer= invoer+(index+" "+schema[index].DimWaarde+" "+String.format("%02d",schema[index].datum.getHours())+":"+String.format("%02d",schema[index].datum.getMinutes())+"\r\n");
                    }

                    try
                    {
                        // The folder and the file are created on first save. FileWriter without an
                        // append flag replaces whatever the file held before.
                        File root= new File(getFilesDir(),DLC_MAP);
                        if (!root.exists())
                        {
                            root.mkdir();
                        }
                        File Bestand= new File(root,DLC_BESTAND);
                        if(!Bestand.exists())
                        {
                            Bestand.createNewFile();
                        }
                        FileWriter Schrijver= new FileWriter(Bestand);
                        Schrijver.write(invoer);
                        Schrijver.flush();
                        Schrijver.close();
                        Toast.makeText(VerbondenActivity.this, "Opgeslagen.", Toast.LENGTH_SHORT).show();
                    }
                    catch (IOException ex)
                    {
                        ex.toString();
                    }
                }
            });

            Button btnLaadConfig= SetLayoutNummer(new Button(VerbondenActivity.this),1);
            btnLaadConfig.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            btnLaadConfig.setText(R.string.DLC_NR_CONFIG_LAAD);
            btnLaadConfig.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Parses into a fresh array, so blocks missing from the file stay null and
                    // their fields are cleared below. Go becomes true only when the whole file was
                    // read without an IOException; a missing file lands in the catch and shows the
                    // "no config" toast.
                    File root= new File(getFilesDir(),DLC_MAP);
                    Boolean Go=false;
                    TijdSchema[] DezeSchemas= new TijdSchema[5];

                    File Bestand= new File(root,DLC_BESTAND);
                    try
                    {
                        BufferedReader br= new BufferedReader(new FileReader(Bestand));

                        String Input;
                        while((Input=br.readLine())!=null)
                        {
                            // Reverses the save format. "2 40 07:05" splits into id 2, dim 40 and
                            // time "07:05", and the time then splits into hour 7 and minute 5.
                            // Only the hour and minute of the Date are ever read back.
                            String[] splitter= Input.split(" ");
                            int id= Integer.parseInt(splitter[0]);
                            int DimWaarde= Integer.parseInt(splitter[1]);

                            String[] Tijd= splitter[2].split(":");

                            DezeSchemas[id]= new TijdSchema();
                            DezeSchemas[id].DimWaarde=DimWaarde;
                            DezeSchemas[id].datum= new Date(0,0,0,Integer.parseInt(Tijd[0]),Integer.parseInt(Tijd[1]));

                        }
                        br.close();
                        Go=true;
                    }
                    catch (IOException ex)
                    {
                        Toast.makeText(VerbondenActivity.this, R.string.DLC_NR_CONFIG_GEEN, Toast.LENGTH_SHORT).show();

                    }


                    if(Go)
                    {
                        try
                        {
                            // Walks three levels: the blocks in layout, the rows inside each
                            // block, and the label and field inside each row. The fields are
                            // identified by tag, and indexLayout gives the block number.
                            for (int indexLayout = 0; indexLayout != layout.getChildCount(); indexLayout++)
                            {
                                if (layout.getChildAt(indexLayout) instanceof LinearLayout)
                                {
                                    LinearLayout MasterLayout= (LinearLayout) layout.getChildAt(indexLayout);
                                    for(int indexChild= 0; indexChild!= MasterLayout.getChildCount(); indexChild++)
                                    {
                                        if( MasterLayout.getChildAt(indexChild)instanceof LinearLayout)
                                        {
                                            LinearLayout DezeLayout = ((LinearLayout) MasterLayout.getChildAt(indexChild));

                                            for (int index = 0; index != DezeLayout.getChildCount(); index++)
                                            {
                                                View view = DezeLayout.getChildAt(index);

                                                if (view instanceof EditText)
                                                {
                                                    EditText tekst = (EditText) view;
                                                    // Labels carry no tag and are skipped here.
                                                    if (tekst.getTag() == null) continue;


                                                    int tag = (int) tekst.getTag();
                                                    if (tag == INPUT_VELD_ID)
                                                    {
                                                        // Only positions 0 to 4 map to schema slots;
                                                        // position 5 is the button row. A missing entry
                                                        // empties the dim field, so sending erases it.
                                                        if(DezeSchemas.length!=indexLayout&& DezeSchemas[indexLayout]!= null)
                                                        {
                                                            // setText on the dim field also runs the TextWatcher
                                                            // added in MaakBlok, which stores a non-empty value
                                                            // in schema.
                                                            tekst.setText("" + DezeSchemas[indexLayout].DimWaarde);
                                                        }
                                                        else if(DezeSchemas.length!=indexLayout)
                                                            tekst.setText("");
                                                    }
                                                }
                                                // EditText extends TextView, so the dim field
                                                // reaches this branch as well. Only the tag
                                                // comparison with DATUM_VELD_ID keeps it from being
                                                // treated as the time label.
                                                if (view instanceof TextView)
                                                {
                                                    TextView tekst = (TextView) view;
                                                    if (tekst.getTag() == null) continue;

                                                    int tag = (int) tekst.getTag();
                                                    if (tag == DATUM_VELD_ID)
                                                    {
                                                        if(DezeSchemas.length!= indexLayout)
                                                        {
                                                            // Rebuilds the label in the same "HH:MM" plus
                                                            // newline layout that MaakBlok uses, so the send
                                                            // button can parse it again.
                                                            if (DezeSchemas[indexLayout] != null)
                                                                tekst.setText(String.format("%02d", DezeSchemas[indexLayout].datum.getHours()) + ":" + String.format("%02d", DezeSchemas[indexLayout].datum.getMinutes()) + "\n" + getString(R.string.DLC_NR_KLIK_HIER));
                                                            else
                                                                tekst.setText(getString(R.string.DLC_NUMMERS_NOT_SET) + "\n" + getString(R.string.DLC_NR_KLIK_HIER));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            Toast.makeText(VerbondenActivity.this, R.string.DLC_NR_CONFIG_GELADEN, Toast.LENGTH_SHORT).show();
                        }
                        catch(Exception ex)
                        {
                            ex.toString();
                        }

                    }
                }
            });

            Button btnVerstuurConfig= SetLayoutNummer(new Button(VerbondenActivity.this),1);
            btnVerstuurConfig.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            btnVerstuurConfig.setText(R.string.DLC_NR_CONFIG_VERSTUUR);
            btnVerstuurConfig.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Built from what the views currently show, not from schema. A slot starts
                        // as an empty TijdSchema and is set to null if its dim field is blank.
                        TijdSchema[] DezeSchema= new TijdSchema[5];

                        for(int indexLayout= 0; indexLayout!= layout.getChildCount(); indexLayout++)
                        {
                            if(layout.getChildAt(indexLayout) instanceof LinearLayout)
                            {
                                // Position 5 is the button row. Without this guard, creating an
                                // entry there would index past the five-slot array. Its children
                                // are Buttons rather than LinearLayouts, so the inner loop finds
                                // nothing in it.
                                if(indexLayout!= DezeSchema.length)
                                {
                                    DezeSchema[indexLayout]= new TijdSchema();
                                }

                                LinearLayout MasterLayout= (LinearLayout) layout.getChildAt(indexLayout);
                                for(int indexChild= 0; indexChild!= MasterLayout.getChildCount(); indexChild++)
                                {
                                    if(MasterLayout.getChildAt(indexChild) instanceof LinearLayout)
                                    {
                                        LinearLayout DezeLayout= (LinearLayout) MasterLayout.getChildAt(indexChild);
                                        for(int index= 0; index!= DezeLayout.getChildCount(); index++)
                                        {
                                            View view= DezeLayout.getChildAt(index);

                                            if(view instanceof EditText)
                                            {
                                                EditText tekst= (EditText) view;
                                                if(tekst.getTag()==null) continue;

                                                int tag= (int)tekst.getTag();
                                                if(tag==INPUT_VELD_ID)
                                                {
                                                    if(indexLayout!= DezeSchema.length)
                                                    {
                                                        // The field only accepts digits, so a non-empty text
                                                        // parses. A blank field turns the whole slot into
                                                        // null.
                                                        if(!tekst.getText().toString().equals(""))
                                                        {
                                                            String waarde = tekst.getText().toString();
                                                            DezeSchema[indexLayout].DimWaarde = Integer.parseInt(waarde);
                                                        }
                                                        else
                                                        {
                                                            DezeSchema[indexLayout]=null;
                                                        }
                                                    }
                                                }
                                            }
                                            if(view instanceof TextView)
                                            {
                                                TextView tekst= (TextView) view;
                                                if(tekst.getTag()==null) continue;

                                                int tag= (int) tekst.getTag();
                                                if(tag==DATUM_VELD_ID)
                                                {
                                                    // A block that the empty dim field made null keeps
                                                    // no time: it is erased.
                                                    if(indexLayout!= DezeSchema.length&&DezeSchema[indexLayout]!=null)
                                                    {
                                                        // The label reads "HH:MM" followed by a line break
                                                        // and the hint. For "07:05 \r\n…", the split gives
                                                        // "07" and "05 \r\n…", and substring(0,2) keeps
                                                        // "05". Labels without ':' leave datum null.
                                                        if(tekst.getText().toString().contains(":"))
                                                        {
                                                            String[] splitter = tekst.getText().toString().split(":");
                                                            DezeSchema[indexLayout].datum = new Date(0, 0, 0, Integer.parseInt(splitter[0]), Integer.parseInt(splitter[1].substring(0,2)));
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Runs on a background thread. The array holds five slots, one per block,
                        // and null slots, or slots without a time, mean "reset".
                        new setBlokken().execute(DezeSchema);
                    }
                    catch(Exception ex)
                    {
                        // Any parse or cast failure while reading the views is only logged, and
                        // nothing is sent.
                        Log.e("DLC",ex.toString());
                    }
                }
            });

            // The row order on screen is send, save, load.
            Lijn1.addView(btnVerstuurConfig);
            Lijn1.addView(btnSlaOp);
            Lijn1.addView(btnLaadConfig);

            layout.addView(Lijn1);
            scrollView.addView(layout);

            bouwer.setView(scrollView);
            bouwer.show();
        }
    };
    /**
     * Switches the dim and fade inputs to their sliders. Only visibility changes; both input
     * styles are kept equal by RefreshInstellingen.
     */
    View.OnClickListener lsSleep= new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            sbDim.setVisibility(View.VISIBLE);
            txtDim.setVisibility(View.GONE);
            sbFade.setVisibility(View.VISIBLE);
            txtFade.setVisibility(View.GONE);
        }
    };
    /**
     * Switches the dim and fade inputs to their text fields, hiding the sliders.
     */
    View.OnClickListener lsText= new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            sbDim.setVisibility(View.GONE);
            txtDim.setVisibility(View.VISIBLE);
            sbFade.setVisibility(View.GONE);
            txtFade.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Each selection sends the chosen item's text as the mode name. If it fails, the error toast
     * is shown and the activity closes.
     */
    AdapterView.OnItemSelectedListener lsModeClick= new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            try
            {
                new setMode(spModes.getItemAtPosition(position).toString()).execute();
            }
            catch (DlcException ex)
            {
                Log.e("DLC",ex.toString());
                Toast.makeText(VerbondenActivity.this, R.string.DLC_ERROR, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    };
    /**
     * Only the release of the slider sends a command, so a drag results in a single setFade with
     * the final value rather than one per step.
     */
    SeekBar.OnSeekBarChangeListener lsSbFade= new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            try
            {
                new setFade().execute(seekBar.getProgress());
            }
            catch (DlcException ex)
            {
                Log.e("DLC",ex.toString());
                Toast.makeText(VerbondenActivity.this,R.string.DLC_ERROR,Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };
    /**
     * As with fade, only the release sends setDim, using the slider's final progress.
     */
    SeekBar.OnSeekBarChangeListener lsSbDim= new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            try
            {
                new setDim().execute(seekBar.getProgress());
            }
            catch (DlcException ex)
            {
                Log.e("DLC",ex.toString());
                Toast.makeText(VerbondenActivity.this,R.string.DLC_ERROR,Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };
    /**
     * Accepts 0 to 100. Otherwise the message's %l and %h become 0 and 100, and both dim controls
     * are reset to Socket's value. For example, typing 150 shows the toast and puts back the
     * device's current dim.
     */
    TextView.OnEditorActionListener lsTxtDim= new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            int waarde;
            try
            {
                waarde= Integer.parseInt(txtDim.getText().toString());
            }
            catch (NumberFormatException ex)
            {
                // An empty field is out of range too.
                waarde= -1;
            }
            if (waarde > 100 || waarde < 0) {
                String toast = getString(R.string.DLC_DIM_TE_GROTE_WAARDE).replace("%l", "0").replace("%h", "100");
                Toast.makeText(VerbondenActivity.this, toast, Toast.LENGTH_SHORT).show();
                RefreshInstellingen();
            }
            else
            {
                // The value was already checked to be 0 to 100 above, so this second parse
                // succeeds.
                new setDim().execute(Integer.parseInt(txtDim.getText().toString()));
            }
            return true;
        }
    };
    /**
     * Same flow as the dim field, but with the range 0 to 255 for fade.
     */
    TextView.OnEditorActionListener lsTxtFade= new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            int waarde;
            try
            {
                waarde= Integer.parseInt(txtFade.getText().toString());
            }
            catch (NumberFormatException ex)
            {
                // An empty field is out of range too.
                waarde= -1;
            }
            if (waarde > 255 || waarde < 0) {
                String toast = getString(R.string.DLC_DIM_TE_GROTE_WAARDE).replace("%l", "0").replace("%h", "255");
                Toast.makeText(VerbondenActivity.this, toast, Toast.LENGTH_SHORT).show();
                RefreshInstellingen();
            }
            else
            {
                new setFade().execute(Integer.parseInt(txtFade.getText().toString()));
            }
            return true;
        }
    };


    /**
     * Copies Socket's current dim and fade into both the slider and the text field so the two
     * input styles agree. Setting progress from code does not start a touch, so the sliders'
     * onStopTrackingTouch does not fire and no command is sent back.
     */
    private void RefreshInstellingen()
    {
        txtDim.setText(""+Socket.getDim());
        sbDim.setProgress(Socket.getDim());

        sbFade.setProgress(Socket.getFade());
        txtFade.setText(""+Socket.getFade());
    }
    /**
     * Runs once, from Modes.onPostExecute, after the socket has its modes. It binds every widget
     * to its listener and then loads the current dim and fade into them.
     */
    protected void SetupUI()
    {
        spModes= findViewById(R.id.spModes);

        // The spinner lists whatever Socket.getModes() holds after refreshModes.
        AdapterMode= new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Socket.getModes());
        AdapterMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spModes.setAdapter(AdapterMode);
        spModes.setOnItemSelectedListener(lsModeClick);

        sbDim= findViewById(R.id.sbDimInput);
        sbDim.setOnSeekBarChangeListener(lsSbDim);

        txtDim= findViewById(R.id.txtDimInput);
        txtDim.setOnEditorActionListener(lsTxtDim);

        sbFade= findViewById(R.id.sbFadeInput);
        sbFade.setOnSeekBarChangeListener(lsSbFade);

        txtFade= findViewById(R.id.txtFadeInput);
        txtFade.setOnEditorActionListener(lsTxtFade);


        rbSleep=findViewById(R.id.rbSleepBalk);
        rbSleep.setOnClickListener(lsSleep);

        rbText=findViewById(R.id.rbTextVeld);
        rbText.setOnClickListener(lsText);

        btnBlokken= findViewById(R.id.btnBlokken);
        btnBlokken.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The blocks are read in the background; then lsBtnBlokken opens the dialog.
                Parameters lezen= new Parameters();
                // Replaces Parameters' default follow-up, the Modes step, so that after a fresh
                // read the blocks dialog opens instead.
                lezen.daarna= new Runnable()
                {
                    @Override
                    public void run()
                    {
                        lsBtnBlokken.onClick(btnBlokken);
                    }
                };
                lezen.execute();
            }
        });


        RefreshInstellingen();

    }
    /**
     * Returns the same view so construction and layout can be chained. It sets full width,
     * wrap-content height and the given weight.
     */
    private <T extends View> T SetLayoutNummer(T view,float weight)
    {
        LinearLayout.LayoutParams layoutParam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        // Button and EditText both extend TextView, so every view passed in gets text size 20 and
        // start alignment. The button callers set centre alignment afterwards.
        if(view instanceof EditText || view instanceof TextView)
        {
            ((TextView) view).setTextSize(20);
            view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }

        layoutParam.weight=weight;

        view.setLayoutParams(layoutParam);
        return view;
    }
    /**
     * Builds one bordered block for slot getal with four rows: the number label, the dim label
     * with its tagged EditText, the time label with its tagged TextView, and a reset button. A
     * null nummer means the slot is empty on the device: the field shows the "not set" hint and
     * the time label shows "not set".
     */
    private LinearLayout MaakBlok(DlcSocket.Nummer nummer,int getal)
    {
        // A fresh entry, so edits from a previously opened dialog are dropped.
        schema[getal]= new TijdSchema();

        // Weights for the horizontal rows: every label gets Eerste and every input field gets
        // Tweede.
        float Eerste=6;
        float Tweede=4;

        LinearLayout.LayoutParams layoutParam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout layout= new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParam);

        LinearLayout Lijn= new LinearLayout(this);
        Lijn.setOrientation(LinearLayout.HORIZONTAL);
        Lijn.setLayoutParams(layoutParam);

        TextView LabelNummer= SetLayoutNummer(new TextView(this),Eerste);
        LabelNummer.setText("NR:"+getal);
        Lijn.addView(LabelNummer);

        layout.addView(Lijn);
        Lijn= new LinearLayout(this);
        Lijn.setOrientation(LinearLayout.HORIZONTAL);
        Lijn.setLayoutParams(layoutParam);

        TextView LabelDim= SetLayoutNummer(new TextView(this),Eerste);
        LabelDim.setText(R.string.DLC_NR_BLOK_DIM_WAARDE);

        EditText InputText_0_Waarde= new EditText(this);

        InputText_0_Waarde.setInputType(InputType.TYPE_CLASS_NUMBER);

        SetLayoutNummer(InputText_0_Waarde,Tweede);
        InputText_0_Waarde.setTag(INPUT_VELD_ID);

        InputText_0_Waarde.setHint(R.string.DLC_NUMMERS_NOT_SET);
        if(nummer!=null)
        {
            // This runs before the watcher is attached, so schema is filled directly on the next
            // line rather than through the watcher.
            InputText_0_Waarde.setText(""+nummer.H_1);
            schema[getal].DimWaarde=nummer.H_1;
        }
        InputText_0_Waarde.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try
                {
                    String input = s.toString();
                    // An empty field leaves schema[getal].DimWaarde unchanged.
                    if (!input.equals("")) {
                        int waarde = Integer.parseInt(input);
                        // For example, typing 1, 0, 1 gives 101, which is above 100. The toast
                        // appears, the text is cut back to "10", and the watcher's second run
                        // stores 10.
                        if (waarde > 100 || waarde < 0) {
                            String tekst = getString(R.string.DLC_DIM_TE_GROTE_WAARDE).replace("%l", "0").replace("%h", "100");
                            Toast.makeText(VerbondenActivity.this, tekst, Toast.LENGTH_LONG).show();
                            // Drops the last typed character. setText on the same field triggers
                            // this watcher again, which stores the shorter text.
                            input = input.substring(0, input.length() - 1);
                            InputText_0_Waarde.setText(input);
                            return;
                        }


                        schema[getal].DimWaarde = waarde;
                    }
                }
                catch(Exception ex)
                {
                    ex.toString();
                }

            }
        });

        Lijn.addView(LabelDim);
        Lijn.addView(InputText_0_Waarde);
        layout.addView(Lijn);

        Lijn= new LinearLayout(this);
        Lijn.setLayoutParams(layoutParam);
        Lijn.setOrientation(LinearLayout.HORIZONTAL);

        TextView LabelTijd= SetLayoutNummer(new TextView(this),Eerste);
        LabelTijd.setText(R.string.DLC_BLOK_TIJD);

        TextView InputText_0_Tijd= SetLayoutNummer(new TextView(this),Tweede);
        InputText_0_Tijd.setSingleLine(false);
        InputText_0_Tijd.setTag(DATUM_VELD_ID);
        int Uur;
        int Minuut;
        // The device's time seeds both the label and schema, and it becomes the picker's start
        // time. An empty slot starts the picker at 00:00.
        if(nummer!=null)
        {
            Uur= nummer.tijd.getHours();
            Minuut= nummer.tijd.getMinutes();
            schema[getal].datum=new Date(0,0,0,Uur,Minuut);

            InputText_0_Tijd.setText(String.format("%02d",Uur)+":"+String.format("%02d",Minuut)+"\n"+getString(R.string.DLC_NR_KLIK_HIER));
        }
        else
        {
            Minuut = Uur = 0;

            InputText_0_Tijd.setText(getString(R.string.DLC_NUMMERS_NOT_SET)+"\n"+ getString(R.string.DLC_NR_KLIK_HIER));
        }
        // Uur and Minuut are captured once when the block is built. Picking a new time does not
        // change where the picker opens next time.
        InputText_0_Tijd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                new TimePickerDialog(VerbondenActivity.this, new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                    {
                            // Uses the same "HH:MM" start as the other labels. The trailing space
                            // and line break are skipped by the send parser, which keeps only two
                            // characters after ':'.
                            InputText_0_Tijd.setText(String.format("%02d",hourOfDay)+":"+String.format("%02d",minute)+" \r\n"+getString(R.string.DLC_NR_KLIK_HIER));
                            // Stores the pick in schema, which the save button writes.
                            schema[getal].datum= new Date(0,0,0,hourOfDay,minute);
                    }
                }, Uur, Minuut, true).show();

            }
        });

        Lijn.addView(LabelTijd);
        Lijn.addView(InputText_0_Tijd);
        layout.addView(Lijn);

        Lijn= new LinearLayout(this);
        Lijn.setLayoutParams(layoutParam);

        Lijn.setOrientation(LinearLayout.VERTICAL);

        Button btnReset= SetLayoutNummer(new Button(this),1);
        // %d becomes the block number, so block 3 gets its own number in the button text.
        btnReset.setText(getString(R.string.DLC_BLOK_RESET_BLOK).replace("%d",""+getal));
        btnReset.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        btnReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder bouwer= new AlertDialog.Builder(VerbondenActivity.this);
                bouwer.setTitle(getString(R.string.DLC_BLOK_RESET_BLOK_BUILDER));
                bouwer.setMessage(getString(R.string.DLC_BLOK_BLOK_ZEKER_WETEN).replace("%d",""+getal));
                bouwer.setPositiveButton(getString(R.string.DLC_BLOK_BUILDER_JA), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // ResetBlok erases the slot on the device in the background. The fields
                        // are cleared at once, before that task finishes.
                        new ResetBlok().execute(getal);
                        InputText_0_Waarde.setHint(R.string.DLC_NUMMERS_NOT_SET);
                        InputText_0_Waarde.setText("");
                        InputText_0_Tijd.setText(getString(R.string.DLC_NUMMERS_NOT_SET)+"\n"+ getString(R.string.DLC_NR_KLIK_HIER));

                    }
                });
                bouwer.setNegativeButton(getString(R.string.DLC_NR_BUILDER_NEE), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                bouwer.show();
            }
        });

        Lijn.addView(btnReset);
        layout.addView(Lijn);

        // A white fill with a 1-pixel black stroke outlines each block so the five blocks stay
        // visually apart.
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.WHITE);
        border.setStroke(1, Color.BLACK);
        layout.setBackground(border);
        return layout;
    }

    /**
     * Sends one mode name. A DlcException is only printed, and the progress dialog closes either
     * way.
     */
    protected class setMode extends AsyncTask<Void,Void,Void>
    {
        String mode;
        protected setMode(String _mode)
        {
            mode= _mode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // %s in the message becomes the mode being set.
            Wachten= ProgressDialog.show(VerbondenActivity.this,getString(R.string.EVEN_WACHTEN),getString(R.string.DLC_MODE_INSTELLEN).replace("%s",mode));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Socket.setMode(mode);
            }
            catch (DlcException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid)
        {
            Wachten.dismiss();
        }
    }
    /**
     * Erases one block on the device; params[0] is the block number from MaakBlok.
     */
    protected class ResetBlok extends AsyncTask<Integer,Void,Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Wachten= ProgressDialog.show(VerbondenActivity.this,getString(R.string.EVEN_WACHTEN),getString(R.string.DLC_NR_BLOK_RESET));
        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            try
            {
                Socket.resetNummer(params[0]);
            }
            catch (DlcException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            Wachten.dismiss();
            // Reloads dim and fade from Socket after the reset.
            RefreshInstellingen();
        }
    }
    /**
     * Sends one fade value, params[0], from the slider or the text field. Afterwards both fade and
     * dim controls are reloaded from Socket, even if the command failed.
     */
    protected class setFade extends AsyncTask<Integer,Void,Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Wachten= ProgressDialog.show(VerbondenActivity.this,getString(R.string.EVEN_WACHTEN),getString(R.string.DLC_FADE_INSTELLEN));

        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            try
            {
                Socket.setFade(params[0]);
            }
            catch (DlcException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            Wachten.dismiss();
            RefreshInstellingen();
        }
    }
    /**
     * Sends one dim value, params[0]. As with fade, the controls are refreshed from Socket after
     * the command, whether it succeeded or failed.
     */
    protected class setDim extends AsyncTask<Integer,Void,Void>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Wachten= ProgressDialog.show(VerbondenActivity.this,getString(R.string.EVEN_WACHTEN),getString(R.string.DLC_DIM_INSTELLEN));
        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            try
            {
                Socket.setDim(params[0]);
            }
            catch (DlcException e)
            {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            Wachten.dismiss();
            RefreshInstellingen();
        }
    }
    /**
     * Sends the five slots in order 0 to 4, using index both as the loop counter and as the number
     * shown in the progress message. The first DlcException ends the loop, leaving later slots
     * untouched, and is kept in ex so onPostExecute can pick the toast.
     */
    protected class setBlokken extends AsyncTask<TijdSchema,Void,Void>
    {
        byte index= 0;
        DlcException ex;


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // index is still 0 here, so the dialog opens showing 0.
            Wachten=ProgressDialog.show(VerbondenActivity.this,getString(R.string.EVEN_WACHTEN),getString(R.string.DLC_NR_BLOKKEN_INSTELLEN).replace("%d",""+index));
        }

        @Override
        protected Void doInBackground(TijdSchema... params)
        {
            try
            {
                while (index != params.length)
                {
                    // A block without a time can't be set, so it is erased as an empty one,
                    // as saving leaves it out.
                    if(params[index]!=null&&params[index].datum!=null)
                    {
                            // Dim values are kept between 0 and 100 by the field's watcher, so
                            // they fit into a byte unchanged.
                            Socket.setBlok(index, (byte) params[index].DimWaarde, params[index].datum);
                    }
                    else
                    {
                        Socket.resetNummer(index);
                    }
                    index++;
                    // Published after the increment, so the message counts finished slots: after
                    // slot 0 it shows 1, and after the last slot it shows 5.
                    publishProgress();
                }
            }
            catch (DlcException ex)
            {
                this.ex= ex;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate();
            // Runs on the UI thread and reads the index that the background loop has just
            // advanced.
            Wachten.setMessage(getString(R.string.DLC_NR_BLOKKEN_INSTELLEN).replace("%d",""+index));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Wachten.dismiss();
            Toast.makeText(VerbondenActivity.this, ex!=null ? R.string.DLC_ERROR : R.string.DLC_NR_BLOKKEN_GELUKT, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The last startup step: it reloads the mode list from the device, then builds the UI. A
     * failure logs the error, shows a toast and closes the activity.
     */
    private class Modes extends AsyncTask<Void,Void,Void>
    {
        DlcException ex;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Wachten= ProgressDialog.show(VerbondenActivity.this, getString(R.string.EVEN_WACHTEN),getString(R.string.BLUETOOTH_MODES).replace("%s",ShareActivity.getDezeDevice().getName()));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Socket.refreshModes();
            }
            catch (DlcException ex)
            {
                this.ex= ex;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            if(ex!= null)
            {
                Log.e("DLC",ex.toString());
                Toast.makeText(VerbondenActivity.this, R.string.DLC_ERROR, Toast.LENGTH_LONG).show();
                finish();
                Wachten.dismiss();
                return;
            }
            // The widgets are bound only now, once the mode list the spinner needs is available.
            SetupUI();
            Wachten.dismiss();
        }
    }
    /**
     * Reads the device's parameters, including the block values that lsBtnBlokken reads through
     * getNR_0 to getNR_4. It is used as the second startup step and again before each opening of
     * the blocks dialog.
     */
    private class Parameters extends AsyncTask<Void,Void,Void>
    {
        DlcException ex;
        /**
         * What runs once the parameters are read: at startup the Modes step.
         */
        Runnable daarna= new Runnable()
        {
            @Override
            public void run()
            {
                new Modes().execute();
            }
        };

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Wachten= ProgressDialog.show(VerbondenActivity.this,getString(R.string.EVEN_WACHTEN),getString(R.string.BLUETOOTH_PARAMETERS).replace("%s",ShareActivity.getDezeDevice().getName()));
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Socket.getParameters();
            }
            catch (DlcException ex)
            {
                this.ex=ex;
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            if(ex!=null)
            {
                Log.e("DLC",ex.toString());
                Toast.makeText(VerbondenActivity.this, R.string.DLC_ERROR, Toast.LENGTH_LONG).show();
                finish();
                Wachten.dismiss();
                return;
            }
            Wachten.dismiss();

            // Runs only after a successful read, because a failure returns above.
            daarna.run();
        }
    }
    /**
     * The first startup step. It builds the DlcSocket off the UI thread from the sockets held by
     * ShareActivity.
     */
    private class Unlock extends AsyncTask<Void,Void,Void>
    {
        DlcException ex;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            Wachten= ProgressDialog.show(VerbondenActivity.this,getString(R.string.EVEN_WACHTEN),getString(R.string.BLUETOOTH_VERBINDEN).replace("%s",ShareActivity.getDezeDevice().getName()));

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                Socket= new DlcSocket(ShareActivity.getSockets());
            }
            catch (DlcException ex)
            {
                this.ex=ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            if(ex!=null)
            {
                Log.e("DLC",ex.toString());
                Toast.makeText(VerbondenActivity.this, R.string.DLC_ERROR, Toast.LENGTH_LONG).show();
                finish();
                // Without a socket the following steps cannot run
                Wachten.dismiss();
                return;
            }
            Wachten.dismiss();

            // The next step starts only once Socket has been assigned.
            new Parameters().execute();
        }
    }

    /**
     * One block: the time, of which only the hour and minute are used, and the dim value. A null
     * datum means no time is set; saving skips such a block and sending erases it.
     */
    class TijdSchema
    {
        Date datum;
        int DimWaarde;
    }

}
