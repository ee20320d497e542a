/*
 * Shows a titleless menu on a transparent background with edit, delete and cancel buttons, and
 * reports the choice through the activity result. Edit and delete finish with RESULT_OK and an int
 * extra named result, 252 or 251, which the caller must match. Cancel finishes without setting a
 * result, so the caller receives RESULT_CANCELED.
 */
package com.brisatec.todayis;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ViewPopup extends Activity{

    Button btnModify, btnDelete, btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_view_popup);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        btnModify = findViewById(R.id.btn_modify_viewlist);
        btnDelete = findViewById(R.id.btn_delete_viewlist);
        btnCancel = findViewById(R.id.btn_cancel_viewlist);

        //수정 버튼
        btnModify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("sinwhod", "수정 버튼 클릭");

                Intent intent = new Intent();
                intent.putExtra("result", 252);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        //삭제 버튼
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("result", 251);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        //취소 버튼
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("sinwhod", "취소 버튼 클릭");

                finish();
            }
        });


    }
}
