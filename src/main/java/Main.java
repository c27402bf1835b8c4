//Starts the grid operator and runs as many pricing steps as the first argument says (10 by default)
class Main {
    public static void main(String[] args) {
        // A non-numeric first argument throws here, before any broker connection exists, so no
        // exit call is needed.
        int steps = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        // The broker connections' threads would otherwise keep the process alive, also after a failure.
        try {
            GridCalculator grid = new GridCalculator();
            for (int i = 0; i < steps; i++)
                grid.step();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
