/*
 * Holds one named measurement template, made of an expected range, an acceptable range, a unit
 * string and an algorithm code, and classifies a value against the two ranges. A value inside the
 * expected bounds is expected. A value inside the acceptable bounds but outside the expected ones
 * is acceptable. Any other value is neither. The KEY_ constants name the JSON fields that the
 * repository reads and writes for each template.
 */
package com.ixvetro.libdropometer.model;

import java.io.Serializable;

public class Template implements Serializable {

    // --- Chaves de serialização ---
    public static final String KEY_NAME            = "name";
    public static final String KEY_EXPECTED_MIN    = "expectedMin";
    public static final String KEY_EXPECTED_MAX    = "expectedMax";
    public static final String KEY_ACCEPTABLE_MIN  = "acceptableMin";
    public static final String KEY_ACCEPTABLE_MAX  = "acceptableMax";
    public static final String KEY_UNIT            = "unit";
    public static final String KEY_ALGORITHM       = "algorithm";

    // --- Algoritmos disponíveis ---

    /** Equação de Young-Laplace. */
    public static final int ALGORITHM_YOUNG_LAPLACE = 0;

    /** Ajuste polinomial. */
    public static final int ALGORITHM_POLYNOMIAL = 1;

    // --------------------------------------------------------------------------------
    // Campos (privados, serializáveis)
    // --------------------------------------------------------------------------------
    private String name;
    /**
     * Both ranges are inclusive at each end, and bounds are stored as given; if a min exceeds its
     * max, that range contains no value.
     */
    private double expectedMin;
    private double expectedMax;
    private double acceptableMin;
    private double acceptableMax;
    private String unit;
    /**
     * Only the two ALGORITHM_ codes are defined, but the constructors and setter store any int.
     */
    private int algorithm;

    // --------------------------------------------------------------------------------
    // Construtores
    // --------------------------------------------------------------------------------
    public Template() {
        // With every bound at zero, isExpected holds only for 0.0 and isAcceptable never holds,
        // because 0.0 is already expected.
        this.name           = "";
        this.expectedMin    = 0.0;
        this.expectedMax    = 0.0;
        this.acceptableMin  = 0.0;
        this.acceptableMax  = 0.0;
        // The repository's fromJson falls back to this same unit when the field is absent, so the
        // two defaults stay in step.
        this.unit           = "º";
        this.algorithm      = ALGORITHM_YOUNG_LAPLACE;
    }

    /**
     * Delegates to the full constructor with the Young-Laplace code.
     */
    public Template(String name, double expectedMin, double expectedMax,
                    double acceptableMin, double acceptableMax, String unit) {
        this(name, expectedMin, expectedMax, acceptableMin, acceptableMax, unit, ALGORITHM_YOUNG_LAPLACE);
    }

    public Template(String name, double expectedMin, double expectedMax,
                    double acceptableMin, double acceptableMax, String unit, int algorithm) {
        this.name           = name;
        this.expectedMin    = expectedMin;
        this.expectedMax    = expectedMax;
        this.acceptableMin  = acceptableMin;
        this.acceptableMax  = acceptableMax;
        this.unit           = unit;
        this.algorithm      = algorithm;
    }

    // --------------------------------------------------------------------------------
    // Getters / Setters
    // --------------------------------------------------------------------------------
    public String getName()                 { return name;                      }
    public void   setName(String name)      { this.name = name;                 }

    public double getExpectedMin()                  { return expectedMin;       }
    public void   setExpectedMin(double v)          { this.expectedMin = v;     }

    public double getExpectedMax()                  { return expectedMax;       }
    public void   setExpectedMax(double v)          { this.expectedMax = v;     }

    public double getAcceptableMin()                { return acceptableMin;     }
    public void   setAcceptableMin(double v)        { this.acceptableMin = v;   }

    public double getAcceptableMax()                { return acceptableMax;     }
    public void   setAcceptableMax(double v)        { this.acceptableMax = v;   }

    public String getUnit()                         { return unit;              }
    public void   setUnit(String unit)              { this.unit = unit;         }

    public int  getAlgorithm()                      { return algorithm;         }
    public void setAlgorithm(int algorithm)         { this.algorithm = algorithm; }

    // --------------------------------------------------------------------------------
    // Auxiliares
    // --------------------------------------------------------------------------------

    /** Retorna true se {@code value} estiver dentro da faixa esperada. */
    public boolean isExpected(double value) {
        // Comparisons with NaN are false, so a NaN value is never expected.
        return value >= expectedMin && value <= expectedMax;
    }

    /** Retorna true se {@code value} estiver fora da expected mas dentro da acceptable. */
    public boolean isAcceptable(double value) {
        // With expected 80 to 90 and acceptable 70 to 100: 85 is expected only, 75 and 95 are
        // acceptable, and 105 is neither, so the two checks are never both true.
        return value >= acceptableMin && value <= acceptableMax && !isExpected(value);
    }

    @Override
    public String toString() {
        // Returns only the name, so templates sharing a name print identically.
        return name;
    }
}
