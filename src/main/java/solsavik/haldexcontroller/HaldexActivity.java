package solsavik.haldexcontroller;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import solsavik.library.ControllerSetting;
import solsavik.library.OBDProtocolDID;
import solsavik.library.UDSProtocol;

public class HaldexActivity extends ParentActivity
{
    /**
     * Holds the frames of one multi-frame reply across calls; it is reset only after the complete
     * message has been printed.
     */
    UDSProtocol UDS = new UDSProtocol();

    ArrayList multimessageData = new ArrayList();
    int multiMessageLength;
    boolean multiMessageActive;

    TextView textViewOBDReply;

    // This list stores the settings
    private ControllerSetting mSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        inflater.inflate(R.layout.layout_haldex, contentFrameLayout);

        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        // The layout must be inflated into content_frame first, or the findViewById calls below
        // return null.
        writeOBDRequestPartNr(1);

        textViewOBDReply = findViewById(R.id.textViewOBDReply);

        Button buttonRequest = findViewById(R.id.buttonRequest);
        buttonRequest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                textViewOBDReply.setText("");
                writeOBDRequestPartNr(1);
            }
        });

        Button buttonReadDTC = findViewById(R.id.buttonReadDTC);
        buttonReadDTC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                textViewOBDReply.setText("");
                sendCommandCAN(3, 25, 2, 174, 85, 85, 85, 85);
            }
        });

        Button buttonClearDTC = findViewById(R.id.buttonClearDTC);
        buttonClearDTC.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                textViewOBDReply.setText("");
                sendCommandCAN(4, 20, 255, 255, 255, 85, 85, 85);
            }
        });
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void ProcessBluetoothData(Object object)
    {
        // If we have settings data from the controller, process it
        if (object instanceof ControllerSetting)
        {
            // Cast to our local object and get the data
            mSetting = (ControllerSetting) object;

            // Store the data we received
            mSetting.GetData();
        }
    }

    @Override
    public Object GetBluetoothData(String data)
    {
        // Only replies whose second '+'-separated field reads exactly "779" after removing '~' are
        // decoded here; the ID is compared as text, so "0779" would not match. Every message still
        // falls through to the settings handling below.
        if(data.startsWith("#C"))
        {
            String stringID = data.split("\\+")[1].replace("~","");
            if(stringID.equals("779"))
            {
                handleOBDReply(data);
            }
        }

        // If the current settings data has been created then return it
        if (mSetting != null)
        {
            requestSettings();

            // Update and return it
            mSetting.Update(data);
            return mSetting;
        }

        // If we do not have any data then return a new object and process
        return new ControllerSetting(data);
    }

    private void requestSettings()
    {
        // If settings have already been requested then do nothing
        if (mSetting.GetIsRequested())
        {
            return;
        }

        // Set the request flag
        mSetting.SetIsRequested(true);

        // Create a thread to request the settings from the controller
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                // Request the serial number if we do not have one yet
                if (mSetting.GetSerial() == null)
                {
                    // Send the request data command
                    SendBluetoothData("~get=info=serial#");
                    Timeout();
                }

                // Clear the request flag
                mSetting.SetIsRequested(false);
            }

            // Simple timeout
            private void Timeout()
            {
                try
                {
                    sleep(50);
                }
                catch (InterruptedException e)
                {
                    Log.i("error", "thread");
                }
            }
        };
        thread.start();
    }

    private void sendCommandCAN(int message1, int message2, int message3, int message4, int message5, int message6, int message7, int message8)
    {
        SendBluetoothData("~OBD=write=" + message1 + "+" + message2 + "+" + message3 + "+" + message4 + "+" + message5 + "+" + message6 + "+" + message7 + "+" + message8 + "#");
    }

    /**
     * Sends seven identification DID requests on a background thread, 400 ms apart, so the full
     * sequence takes about 2.8 s.
     */
    private void writeOBDRequestPartNr(final int mode)
    {
        // Create a thread to request the identification DIDs from the controller
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                sendCommandCAN(3, 34, 241, 135, 85, 85, 85, 85);
                timeout();

                sendCommandCAN(3, 34, 241, 137, 85, 85, 85, 85);
                timeout();

                sendCommandCAN(3, 34, 241, 145, 85, 85, 85, 85);
                timeout();

                sendCommandCAN(3, 34, 241, 151, 85, 85, 85, 85);
                timeout();

                sendCommandCAN(3, 34, 241, 158, 85, 85, 85, 85);
                timeout();

                sendCommandCAN(3, 34, 241, 163, 85, 85, 85, 85);
                timeout();

                sendCommandCAN(3, 34, 241, 140, 85, 85, 85, 85);
                timeout();
            }

            // Simple timeout
            private void timeout()
            {
                try
                {
                    sleep(400);
                }
                catch (InterruptedException e)
                {
                    Log.i("error", "thread");
                }

            }
        };
        thread.start();
    }

    /**
     * Fields are hex text split on '+': s[1] is the ID, s[2] the PCI byte, s[3] to s[9] the data
     * bytes. For example, "1A" decodes to 26.
     */
    private void handleOBDReply(String data)
    {
        String[] s = data.split("\\+");
        String id = s[1].replace("~","");  //11bit id
        String a = s[2].replace("~","");  //PCI: N_PDU_CRC or Ack
        String N_PCI_LEN  = s[3].replace("~","");  //PCI: N_PCI_LEN
        int N_PCI_N_PDU_CRC_or_Ack =  Integer.decode("0x" + a);

        // Below 16 the PCI byte is itself the count of data bytes in this single frame.
        if (N_PCI_N_PDU_CRC_or_Ack < 16)
        {
            int number_of_data_bytes = Integer.decode("0x" + a); //PCI_N_PDU_CRC

            //fill up data
            int i = 3;
            ArrayList list = new ArrayList();
            while (i <= 9)            //7 bytes available
            {
                list.add(Integer.decode("0x" + s[i].replace("~","")));
                i = i + 1;
            }

            // list.get(0) is s[3], the response service byte; list holds exactly 7 values, s[3] to
            // s[9].
            int mode_affirm = Integer.decode(String.valueOf(list.get(0)));
            if (mode_affirm == 0x62)        //read DID
            {
                // The two bytes after the service form the DID, high byte first. For example, 0x12
                // and 0x34 give 0x12*256+0x34 = 4660.
                int did = (Integer.decode(String.valueOf(list.get(1))) * 256) + Integer.decode(String.valueOf(list.get(2)));
                textViewOBDReply.append(UDS.DecodeDID(did));              //decode description
                int byteLength = 3;
                // Bytes from index 3 up to the frame's byte count are printed as characters. A
                // count of 7 prints indexes 3 to 6, four characters.
                while (byteLength < number_of_data_bytes)
                {
                    char character = (char) (Integer.parseInt(list.get(byteLength).toString()));
                    textViewOBDReply.append("" + character);
                    byteLength = byteLength + 1;
                }
                textViewOBDReply.append("\n");
            }

            else if(mode_affirm == 0x54)    //service $14
            {
                Toast msg = Toast.makeText(getBaseContext(),
                        "DTC Cleared", Toast.LENGTH_SHORT);
                msg.show();
            }

            else if (mode_affirm == 0x59)        //service 19
            {
                textViewOBDReply.append("Fault Codes:\n");
                // The code is taken from list indexes 4 and 5, high byte first.
                int DTC_code = (Integer.decode(String.valueOf(list.get(4))) * 256) + Integer.decode(String.valueOf(list.get(5)));
                textViewOBDReply.append(DTC_code + "\n");
            }
            else if (mode_affirm == 0x7F)        //negative response
            {
                Toast msg = Toast.makeText(getBaseContext(),
                        UDS.DecodeNegativeResponse(Integer.decode(String.valueOf(list.get(2)))), Toast.LENGTH_SHORT);
                msg.show();
            }
        }

        else
        {
            // In a first frame the total message length is in s[3], so data starts at s[4]; only
            // six bytes are collected.
            if (N_PCI_N_PDU_CRC_or_Ack == 16)                         //start of multiframe message, N_PCI_LEN has the length of the complete message
            {
                multiMessageActive = true;          //signal that we are now collecting data
                multiMessageLength = Integer.decode("0x" + N_PCI_LEN);
                int i = 4;
                while (i <= 9)            //6 bytes available in this one, fill them up
                {
                    multimessageData.add(Integer.decode("0x" + s[i].replace("~","")));
                    i = i + 1;
                }
                // Sent once per first frame, before any consecutive frames are collected.
                sendCommandCAN(48,0,1,85, 85, 85, 85, 85);
            }

            else if(N_PCI_N_PDU_CRC_or_Ack  >= 32)                          //Consecutive Frame, 0x20 once the sequence number wraps
            {
                //extract data, there is no N_PCI_LEN
                int i = 3;
                while (i <= 9)            //7 bytes available
                {
                    multimessageData.add(Integer.decode("0x" + s[i].replace("~","")));
                    i = i + 1;
                }
            }

            // Frames are padded, so more bytes than the declared length may be collected. With a
            // length of 10, a first frame adds 6 and one consecutive frame brings the total to 13,
            // which completes the message; so does a total equal to the length.
            if (multiMessageActive && (multimessageData.size() >= multiMessageLength))           //continue collecting data until we have all bytes (this is checked when collecting new data)
            {
                int mode_affirm = Integer.decode(String.valueOf(multimessageData.get(0)));
                if (mode_affirm == 0x62)        //read DID
                {
                    int did = (Integer.decode(String.valueOf(multimessageData.get(1)))*256) + Integer.decode(String.valueOf(multimessageData.get(2)));
                    for (OBDProtocolDID obdProtocolDID : OBDProtocolDID.values())
                    {
                        if (obdProtocolDID.GetValue() == did )
                        {
                            textViewOBDReply.append(obdProtocolDID.GetDescription());
                        }
                    }
                    int byteLength = 3;
                    while (byteLength < multiMessageLength)
                    {
                        char character = (char) (Integer.parseInt(multimessageData.get(byteLength).toString()));
                        textViewOBDReply.append("" + character);
                        byteLength = byteLength + 1;
                    }
                }

                else if (mode_affirm == 0x59)        //service 19
                {
                    int fault_status_bit = Integer.decode(String.valueOf(multimessageData.get(1)));
                    textViewOBDReply.append("Fault Codes:\n");
                    int byteLength = 2;
                    // Each entry takes 4 bytes, and its code is read from the first two. For
                    // example, the first pass reads indexes 4 and 5, the next reads 8 and 9.
                    while (byteLength < multiMessageLength - 2)
                    {
                        int DTC_code = (Integer.decode(String.valueOf(multimessageData.get(byteLength + 2))) * 256) + Integer.decode(String.valueOf(multimessageData.get(byteLength + 3)));
                        textViewOBDReply.append(DTC_code + "\n");
                        byteLength = byteLength + 4;
                    }
                }
                //NEGATIVE RESPONSE NOT  HANDLED YET

                textViewOBDReply.append("\n");
                //clear data
                multiMessageActive = false;
                multiMessageLength = 0;
                multimessageData.clear();
            }
        }
    }
}
