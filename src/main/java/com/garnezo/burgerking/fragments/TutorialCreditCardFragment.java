package com.garnezo.burgerking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.crash.reporting.ErrorReporter;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.R;

/**
 * Page of the credit card tutorial; each instance shows one drawable image.
 */
public class TutorialCreditCardFragment extends Fragment{

    //Declaracion de variables de acceso global para el fragmento
    //Esta variable contiene el lugar de la imagen del tutorial de registro de tarjeta de credito que se mostrara
    private int imageResId;
    //Componente imageview para cargar las imagenes del tutorial de registro de tarjeta de credito
    private ImageView imageView;
    //Variable padre que albergará todos los componentes del layout fragment_tutorial_credit_card
    private View rootView;

    /**
     * Este método crea una nueva instancia del TutorialCreditCardFragment con la imagen indicada
     *
     * @param imageResId parametro con el lugar de de la imagen tipo drawable del R.java que gdespliegue del tutorial
     * @return devuelve la nueva instancia del fragmento
     */
    public static TutorialCreditCardFragment newInstance(int imageResId) {
        // The resource id is kept in the arguments, so a fragment recreated by the system shows the
        // same image.
        TutorialCreditCardFragment fragment = new TutorialCreditCardFragment();
        Bundle args = new Bundle();
        args.putInt("imageResId", imageResId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageResId = getArguments().getInt("imageResId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_tutorial_credit_card, container, false);

            //Inicializando el imageview de la imagen del tutorial del registro de la tarjeta de credito
            imageView = (ImageView) rootView.findViewById(R.id.ImageView_tutorialImage);
            //Limpiando la imagen anterior antes de cargar la nueva
            imageView.setImageResource(android.R.color.transparent);
            //Cargando la imagen del tutorial formado en la instacia del objeto
            imageView.setImageResource(imageResId);

        }catch (Exception e) {
            // On failure the error is reported and the view, possibly null, is still returned.
            FirebaseCrash.report(new Exception(getString(R.string.message_get_tutorial_credit_card_display_error)));
            ErrorReporter.report(e, "critical", getString(R.string.message_get_tutorial_credit_card_display_error));
            e.printStackTrace();
        }

        return rootView;
    }

}
