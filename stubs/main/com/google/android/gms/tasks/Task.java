// Remplaçant des tâches Google Play (non servies ici) : une tâche déjà terminée,
// réussie, annulée ou en échec ; chaque écouteur concerné est appelé aussitôt.
package com.google.android.gms.tasks;

public class Task<T> {

    public interface OnSuccessListener<T> { void onSuccess(T resultat); }

    public interface OnCanceledListener { void onCanceled(); }

    public interface OnFailureListener { void onFailure(Exception e); }

    private final T resultat;
    private final Exception erreur;
    private final boolean annulee;

    public Task(T resultat, Exception erreur, boolean annulee) {
        this.resultat = resultat; this.erreur = erreur; this.annulee = annulee;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (!annulee && erreur == null) l.onSuccess(resultat);
        return this;
    }

    public Task<T> addOnCanceledListener(OnCanceledListener l) {
        if (annulee) l.onCanceled();
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (erreur != null) l.onFailure(erreur);
        return this;
    }
}
