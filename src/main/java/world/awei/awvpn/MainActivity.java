package world.awei.awvpn;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.AppLock;
import unnamed.Concealment;
import world.awei.awvpn.aw.LockActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Concealment.start(this, toString());
        if (AppLock.isRequired(this)) startActivity(LockActivity.createIntent(this, 0));
    }

    @Override
    protected void onStop() {
        super.onStop();
        Concealment.stop(this, toString());
    }
}
