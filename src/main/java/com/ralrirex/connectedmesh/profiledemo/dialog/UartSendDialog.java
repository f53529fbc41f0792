/*
 * Activity that turns a typed decimal number into a framed 8-byte vendor packet and sends it over
 * the mesh. The OK button builds the packet, prefixes it with one byte, and picks the destination
 * from the static flags in MainActivity. Cancel closes the activity without sending.
 */
package com.ralrirex.connectedmesh.profiledemo.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralrirex.connectedmesh.lib.MeshService;
import com.ralrirex.connectedmesh.profiledemo.MainActivity;
import com.ralrirex.connectedmesh.profiledemo.R;

public class UartSendDialog extends Activity {

	private EditText input_et;
	Button cancel_tv, ok_tv;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uart_data);
		
        input_et = (EditText) findViewById(R.id.inputdata);
        
        // 取消按钮
        cancel_tv = (Button) findViewById(R.id.cancel);
        // 添加按钮监听
        cancel_tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        // 确定按钮
        ok_tv = (Button) findViewById(R.id.ok);
        // 添加按钮监听
        ok_tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (UartSendDialog.this.input_et.getText().toString().matches("[0-9]{1,9}")){
					// Empty input, and a number too long for an int, is filtered out.
					Integer value = Integer.parseInt(input_et.getText().toString());
					byte[] data;
					data = new byte[8];
					data[0] = (byte) 0xf1;
					data[1] = (byte) 0xf1;
					data[2] = (byte) 0x1b;
					data[3] = (byte) 0x02;
					// Splits the number into a high and low byte. For example, 1000 gives 1000/256
					// = 3 and 1000%256 = 232, which is stored as (byte)232.
					data[4] = (byte) (value.intValue()/256);
					data[5] = (byte) (value.intValue()%256);
					// Each byte is sign-extended before adding. With 1000 the sum is 27 + 2 + 3 +
					// (-24) = 8, so the checksum byte is 8.
					data[6] = (byte) ((data[2]+data[3]+data[4]+data[5])%256);
					data[7] = (byte) 0x7e;
					// The extra leading byte 0x06 goes in front of the 8-byte frame, so the
					// payload sent is 9 bytes long.
					byte[] text_data = new byte[data.length + 1];
					text_data[0] = (byte) 0x06;
					System.arraycopy(data, 0, text_data, 1, text_data.length - 1);
					// Routing: singleControl sends to one address. Otherwise groupId 0 means every
					// node, and any other groupId is sent as group index groupId-1.
					if (MainActivity.singleControl){
						MeshService.getInstance().vendorSend(MainActivity.target_vaddr, 0, 0x0004, text_data);
					}
					else{
						if (MainActivity.groupId == 0)
							MeshService.getInstance().vendorSendAll((short)0x0004, text_data);
						else
							MeshService.getInstance().vendorSendGroup((byte)(MainActivity.groupId-1), (short)0x0004, text_data);
					}
				}
			}
		});
	}
}
