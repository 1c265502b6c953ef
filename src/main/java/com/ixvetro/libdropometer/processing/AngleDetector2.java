package com.ixvetro.libdropometer.processing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * AngleDetector2 é responsável pela detecção do ângulo entre o solo e a gota.
 *
 * <p>O método funciona da seguinte maneira:</p>
 * <ul>
 *   <li>Leitura, em colunas da imagem, do primeiro ponto suficientemente "preto" - até gerar um grupo de pontos do tamanho especificado;</li>
 *   <li>Aplicação de regressão linear para definir o ângulo entre a gota e o solo.</li>
 * </ul>
 *
 */

public class AngleDetector2 {
    /**
     * Limite do canal vermelho abaixo do qual um pixel é considerado "preto".
     */
    private static final int THRESHOLD = 60;
    /**
     * Número de pontos consecutivos que deverão ser lidos para gerar a equação da tangente ao ponto de contato da gota.
     */
    private final int N_POINTS = 10;
    /**
     * INITIAL é o número do pixel inicial da primeira coluna de pixels a ser lida para definir o ângulo entre a gota e o solo.
     */
    private final int INITIAL = 15;
    /**
     * The regression is rejected once this many of the checked points have no dark pixel within 30
     * rows of the predicted y.
     */
    private final int MAX_MISSED = 4;
    private final String TAG = "AngleDectector2";
    Bitmap image;

    /**
     * Construtor da classe AngleDetector2.
     * @param image foto da gota sobre o solo em análise.
     */
    public AngleDetector2 (Bitmap image){
        this.image = image;
    }

    /**
     * A função utiliza o método nomeado como linear fitting para definir o ângulo de contato.
     * @return um valor em graus referente ao ângulo de contato entre a gota e o solo.
     */
    public double getAngle(){
        double[][] line = new double[N_POINTS][2];
        int colorPointY; //idealmente seria um unsigned int ou Short, porém não existe tal implementação em Java.
        int aux = 0;
        int i = 0;
        //Validando quantidade de linhas lidas da matriz
        int[] evaluationPoints = new int[N_POINTS];

        // -1 is the failure value here and on every rejection path in checkLine.
        if(image == null || image.isRecycled()) {
            IxvetroLogger.writeLine(TAG, "Slope after correction: " + -1);
            return -1;
        }

        // Columns are spaced 1% of the width apart, starting at INITIAL. For a width of 1000 the
        // step is 10, giving x = 15, 25, ..., 105. A width under 100 gives a step of 0, so all ten
        // samples read column 15.
        int percentage = image.getWidth() / 100;
        for (int j=0; j < evaluationPoints.length;j++) {
            evaluationPoints[j] = percentage * j + INITIAL;
        }

        for (int pixelPos : evaluationPoints) {
            //Buscando os pontos
            colorPointY = findColorPoint(pixelPos, aux);
            // Carries the last hit, or -1, so the next column's search starts near it.
            aux = colorPointY;

            if (colorPointY != -1) {
                line[i][0] = pixelPos;
                line[i][1] = colorPointY;
                i++;
            }
        }

        // Fewer than ten hits mark the line invalid through the -1 sentinel that checkLine tests.
        // Unfilled rows would otherwise regress as (0,0).
        if(i < N_POINTS)
            line[0][0] = -1;
        return checkLine(line);
    }

    /**
     * Método que lê a coluna da imagem e busca o primeiro ponto suficientemente "preto".
     * @param x coordenada x do ponto.
     * @param lastY coordenada y do último ponto encontrado, usada para definir o início da busca.
     * @return coordenada y do ponto de "preto" lido, ou -1 se nenhum for encontrado.
     *
     */
    private int findColorPoint(int x, int lastY){
        int y;
        int res = -1;
        boolean found = false;
        int initPoint = INITIAL;

        // The search restarts INITIAL rows above the previous hit: a last y of 200 starts at 185.
        // A previous y of 15 or less, or -1, starts at row 15, so rows 0..14 are never scanned
        // here.
        if (lastY > INITIAL && lastY < (image.getHeight())){
            initPoint = lastY - INITIAL;
        }

        y = initPoint;

        while((y < image.getHeight()) && !found) {
            if (isBlackEnough(image.getPixel(x, y))) {
                found = true;
                res = y;
            }
            y++;
        }

        return res;
    }

    private boolean isBlackEnough(int color){
        // Only the red channel is tested, so a pixel that is dark in green and blue but has red of
        // 60 or more does not count.
        return (Color.red(color) < THRESHOLD);
    }

    /**
     * Método que estabelece uma linha de referência através da regressão linear (defina como método de linear fitting).
     * A partir dessa linha de referência, é traçada a tangente na altura da ponta da gota, estabelecendo assim o ângulo de contato.
     * Posteriormente o ângulo final é reduzido em 5%.
     */
    private double checkLine(double[][] possibleLineData){
        double res = -1;
        int missed = 0;

        //verify if the line exists
        if(possibleLineData[0][0] == -1){
            IxvetroLogger.writeLine(TAG, "Slope after correction: " + res);
            return res;
        }

        SimpleRegression simpleRegression = new SimpleRegression();
        simpleRegression.addData(possibleLineData);
        //Checando se a linha de predição está "viável" pegando alguns valores conhecidos para isso
        int percentage = (image.getWidth() / 100) * 2;
        for (int i = 0; i < N_POINTS && missed < MAX_MISSED; i++){
            int evaluatedX = image.getWidth() - (i * percentage) - INITIAL;
            // The cast truncates toward zero.
            int evaluatedY = (int) simpleRegression.predict(evaluatedX);
            Point p = isInPredictionRange(evaluatedX, evaluatedY);
            if(p.x == -1)
                missed++ ;
        }
        //se a quantidade de "miss" atingir o limite, a linha é descartada
        if(missed < MAX_MISSED){
            // The line's angle is the arctangent of its absolute slope: a slope of 0.5 gives about
            // 26.57, then 25.24 after the 5% cut.
            res = Math.toDegrees(Math.atan(Math.abs(simpleRegression.getSlope())));
            // Reduz o ângulo em 5%
            res = res - 0.05 * res;
            IxvetroLogger.writeLine(TAG, "Slope after correction: " + res);
        }else{
            IxvetroLogger.writeLine(TAG, "Slope after correction: " + res);
        }

        return res;
    }
    /*
        Retorna um Point cujo
        x = evaluateX
        y = ponto que está dentro da margem de erro preestabelecida;
                caso seja -1, é uma flag que indica que não houve nenhum ponto que se encaixava na resposta esperada
    */
    private Point isInPredictionRange(int x, int y){
        // Valida se caso o ponto pesquisado esta fora da imagem
        if (y > image.getHeight()) {
            // Only predictions below the image are pulled back, to INITIAL rows above the bottom
            // edge.
            y = image.getHeight() - INITIAL;
        }

        // Searches outward up to 29 rows, trying below before above at each distance, and the
        // first dark pixel wins. Rows above the image (a prediction above its top) are skipped.
        for(int i = 0; i < 30; i++){
            if((y + i) >= 0 && (y + i) < image.getHeight() && isBlackEnough(image.getPixel(x, y + i))){
                return new Point(x,y + i);
            }else if((y - i) > 0 && isBlackEnough(image.getPixel(x, y - i)) ){
                return new Point(x,y - i);
            }
        }

        // The caller checks only x == -1 to count a miss.
        return new Point(-1,-1);
    }
}
