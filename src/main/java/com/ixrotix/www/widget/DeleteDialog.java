/*
 * Dialog fragment that inflates the confirm-delete layout without a title bar and dismisses itself
 * when its text view is tapped.
 */
package com.ixrotix.www.widget;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixrotix.www.R;

public class DeleteDialog extends DialogFragment{

    private TextView tv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // This is requested before the view is inflated, because window features must be set
        // before the dialog's content is installed.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);//这行代码是把dialog标题删除

        View view = inflater.inflate(R.layout.dialog_confirmdelete, container, false);
        tv =(TextView)view.findViewById(R.id.tv_dialog_);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping only closes the dialog; no removal callback is invoked here.
                dismiss();
            }
        });

        return view;
    }


    public interface onRemoveListener {
        void onRemove();
    }

}
